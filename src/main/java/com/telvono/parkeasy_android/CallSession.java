package com.telvono.parkeasy_android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.helpers.AudioPlayer;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.helpers.SinchManager;
import com.telvono.parkeasy_android.utils.Converter;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for one voice call. The "Mode" extra selects the outgoing ("Caller") or incoming
 * ("Receiver") layout. The activity listens to the call and closes itself about 2 seconds after
 * the call ends.
 */
public class CallSession extends AppCompatActivity implements CallListener {

    private static final String TAG = "CallSession" ;

    Animation fade_in_out;


    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    public static final int REQUEST  = 2;// 2 for permission request
    private SinchManager sinchManager;
    private Call ongoingCall;
    Intent intent;
    public AudioPlayer mAudioPlayer;

    public ImageView face,black_face;
    public LinearLayout accept_decline_layout;
    public View black_overlay_layout;
    public LinearLayout popup_layout;
    public LinearLayout outgoingcall_layout;
    public LinearLayout incall_session_layout;
    public ImageButton accept_Button;
    public ImageButton decline_Button;
    public ImageButton hangup_Button;
    public ImageButton speaker_Button;
    public ImageButton mute_Button;
    public TextView incoming_callState;
    public TextView outgoing_callState;
    public TextView usercarPlate1;
    public TextView usercarPlate2;
    public String state_string;
    public String parker_or_leaver_string;
    public String carplate_number_string;
    public LinearLayout soundbutton_layout;
    public SensorManager mSensorManager;
    public Sensor mProximity;
    public SensorEventListener sensorEventListener;
    public CountdownTimer timer;


    private PowerManager.WakeLock SensorwakeLock;
    private PowerManager powerManager;
    /**
     * Wake lock level passed to newWakeLock. It keeps this initial value when the reflective
     * lookup in onCreate throws.
     */
    private int field = 0x00000020;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.popup_call_screen);

        this.sinchManager = SinchManager.getInstance();
        intent = getIntent();

        //Initialise

        //Textview
        incoming_callState = (TextView)findViewById(R.id.incoming_callState) ;
        usercarPlate1 = (TextView)findViewById(R.id.usercarPlate1);
        usercarPlate2 = (TextView)findViewById(R.id.usercarPlate2);
        outgoing_callState = (TextView)findViewById(R.id.outgoing_callState);
        //ImageView

        black_face  = (ImageView)findViewById(R.id.black_face_icon);
        face = (ImageView)findViewById(R.id.face_icon);

        //ImageButton
        accept_Button = (ImageButton)findViewById(R.id.acceptButton);
        decline_Button = (ImageButton)findViewById(R.id.declineButton);
        hangup_Button = (ImageButton)findViewById(R.id.hangupButton);
        speaker_Button = (ImageButton)findViewById(R.id.speakerButton);
        mute_Button = (ImageButton)findViewById(R.id.muteButton);


        //LinearLayout
        popup_layout = (LinearLayout)findViewById(R.id.popup_layout);
        black_overlay_layout = (View)findViewById(R.id.black_overlay_call_screen_layout);
        accept_decline_layout =  (LinearLayout)findViewById(R.id.acceptrejectButtonGroup_layout);
        outgoingcall_layout = (LinearLayout)findViewById(R.id.outgoing_call_layout);
        incall_session_layout = (LinearLayout)findViewById(R.id.incall_session_layout);
        soundbutton_layout =  (LinearLayout)findViewById(R.id.soundButtonGroup_layout);





        //Get the call who and cal state
        state_string = intent.getStringExtra("Mode");
        // "Who" is this user's own role. The text and face icons show the other party, so "Parker"
        // shows the leaver face and "Leaver calling!".
        parker_or_leaver_string = intent.getStringExtra("Who");
        carplate_number_string = intent.getStringExtra("CarPlate");

        //Audio Player
        mAudioPlayer = new AudioPlayer(this);


        //Animation Load
        fade_in_out = AnimationUtils.loadAnimation(this, R.anim.fade_out_in_nonstop_1s);






        // "Mode" and "Who" must be present, because equals is called on them directly. A "Mode"
        // other than "Caller" or "Receiver" leaves the layouts as inflated.
        if (state_string.equals("Caller"))
        {
            try
            {

                // Starts the outgoing call at once. The listener is attached right after, so
                // onCallProgressing and onCallEstablished reach this screen.
                Call call = sinchManager.call(intent.getStringExtra("Callee"));
                ongoingCall = call;
                call.addCallListener(this);
                // Show outgoing layout
                if(outgoingcall_layout.getVisibility() == View.GONE)
                {
                    outgoingcall_layout.setVisibility(View.VISIBLE);
                }

                //Show cancel layout
                if(hangup_Button.getVisibility() == View.GONE)
                {
                    hangup_Button.setVisibility(View.VISIBLE);
                }
                // Show sound button layout
                if(soundbutton_layout.getVisibility() == View.GONE)
                {
                    soundbutton_layout.setVisibility(View.VISIBLE);
                }

                //Hide Incall session layout
                if(incall_session_layout.getVisibility()==View.VISIBLE)
                {
                    incall_session_layout.setVisibility(View.GONE);
                }

                if(accept_decline_layout.getVisibility() == View.VISIBLE)
                {
                    accept_decline_layout.setVisibility(View.GONE);

                }

                //Set data
                outgoing_callState.setText("Connecting...");
                outgoing_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

                if(carplate_number_string != null)
                {
                    usercarPlate1.setText(carplate_number_string);
                    usercarPlate2.setText(carplate_number_string);
                }


            }
            catch (MissingPermissionException e)
            {
                // The screen stays open with no call. The hang-up button then only stops the
                // ringtone.
                Toast.makeText(this, e.getRequiredPermission() + " permission is not granted.", Toast.LENGTH_SHORT).show();
            }
            catch (SinchManager.SinchClientNotStartedException e)
            {
                    Toast.makeText(this, "Initialization failed, please try again.", Toast.LENGTH_SHORT).show();
                    // Without a started client no call can exist, so the screen is closed.
                    finish();
            }

        }
        else if(state_string.equals("Receiver"))
        {
            //Reuse the call session
            if(sinchManager.getOngoingCall()!= null)
            {
                // An incoming call is already held by SinchManager, so this screen attaches to
                // that call instead of creating one.
                sinchManager.getOngoingCall().addCallListener(this);
                ongoingCall = sinchManager.getOngoingCall();

            }
            else
            {
                // ongoingCall stays null here. Accept, decline and hang-up then skip the call and
                // only update the UI.
                Log.d(TAG,"call is hung up");
            }

            //Show incall_session_layout
            if(incall_session_layout.getVisibility() == View.GONE)
            {
                incall_session_layout.setVisibility(View.VISIBLE);
            }

            //Show accept and decline button
            if(accept_decline_layout.getVisibility() == View.GONE)
            {
                accept_decline_layout.setVisibility(View.VISIBLE);
            }

            // Hide outgoing layout
            if(outgoingcall_layout.getVisibility() == View.VISIBLE)
            {
                outgoingcall_layout.setVisibility(View.GONE);
            }

            //Hide cancel layout
            if(hangup_Button.getVisibility() == View.VISIBLE)
            {
                hangup_Button.setVisibility(View.GONE);
            }

            //Hide sound button layout
            if(soundbutton_layout.getVisibility() == View.VISIBLE)
            {
                soundbutton_layout.setVisibility(View.GONE);
            }


            //data set
            if(carplate_number_string != null)
            {
                usercarPlate1.setText(carplate_number_string);
                usercarPlate2.setText(carplate_number_string);
            }

            if(parker_or_leaver_string.equals("Parker"))
            {

                if(incoming_callState.getVisibility() ==View.GONE)
                {
                    incoming_callState.setVisibility(View.VISIBLE);
                }
                incoming_callState.setText("Leaver calling!");
                incoming_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

            }

            else if(parker_or_leaver_string.equals("Leaver"))
            {
                if(incoming_callState.getVisibility() ==View.GONE)
                {
                    incoming_callState.setVisibility(View.VISIBLE);
                }
                incoming_callState.setText("Parker calling!");
                incoming_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

            }

            // Rings until accept (via onCallEstablished), decline or onCallEnded stops it.
            mAudioPlayer.playRingtone();

        }






            //cancel call
            hangup_Button.setOnClickListener(new View.OnClickListener()
            {

            @Override
            public void onClick(View v)
            {
                // Null when placing the call failed or the incoming call was already gone.
                if (ongoingCall != null)
                {
                    ongoingCall.hangup();

                }
                //Stop the ringtone
                mAudioPlayer.stopRingtone();


            }




            });

        //accept call
        accept_Button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                //Check permission
                    if(CallSession.this.checkSinchPermissions() == true)
                    {
                        // Dimmed and made unclickable first, so a second tap cannot answer twice
                        // or decline after answering.
                        accept_Button.setAlpha(0.5f);
                        accept_Button.setClickable(false);
                        decline_Button.setAlpha(0.5f);
                        decline_Button.setClickable(false);

                        if(ongoingCall != null)
                        {
                            ongoingCall.answer();
                        }
                        incoming_callState.setText("Picking Up Call");
                        incoming_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

                    }






            }
        });

        //Reject Call
        decline_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Disabled before hanging up. The rest of the teardown happens in onCallEnded.
                accept_Button.setAlpha(0.5f);
                accept_Button.setClickable(false);
                decline_Button.setAlpha(0.5f);
                decline_Button.setClickable(false);
                //Stop the ringtone
                mAudioPlayer.stopRingtone();


                if (ongoingCall != null)
                {
                    ongoingCall.hangup();

                }

            }
        });


        //Loudspeaker Control

      speaker_Button.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {

              // Reads the state from sinchManager on each tap rather than keeping a local flag, so
              // the icon follows the actual audio setting.
              if(sinchManager.isLoudSpeakerOn()== false)
              {

                    sinchManager.loudSpeaker(true);
                    speaker_Button.setBackgroundResource(R.drawable.blue_box);
                    speaker_Button.setImageResource(R.drawable.speaker_active);


              }
              else
                  {
                     sinchManager.loudSpeaker(false);
                     speaker_Button.setBackgroundResource(R.drawable.white_content_blue_line_box);
                     speaker_Button.setImageResource(R.drawable.speaker_inactive);
                  }

          }
      });


        //Microphone Control

       mute_Button.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {


                // Same toggle pattern as the speaker button, using the mute state held by
                // sinchManager.
                if(sinchManager.isMute() == false)
                {

                    sinchManager.mute(true);
                    mute_Button.setBackgroundResource(R.drawable.blue_box);
                    mute_Button.setImageResource(R.drawable.mute_active);


                }
                else
                {
                    sinchManager.mute(false);
                    mute_Button.setBackgroundResource(R.drawable.white_content_blue_line_square_box);
                    mute_Button.setImageResource(R.drawable.mute_inactive);

                }

           }
       });


        //change the face icon for parker or leaver dialogue
        if(parker_or_leaver_string.equals("Leaver"))
        {
            face.setImageResource(R.drawable.parkeasy_face_parker_icon);
            black_face.setImageResource(R.drawable.parkeasy_face_parker_icon_black);
        }
        else if(parker_or_leaver_string.equals("Parker"))
        {
            face.setImageResource(R.drawable.parkeasy_face_leaver_icon);
            black_face.setImageResource(R.drawable.parkeasy_face_leaver_icon_black);
        }






        // Use the sensor manager to determine the proximity
        // to the user's face
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        // Init objects
        try
        {
            // If the lookup throws, the exception is ignored and field keeps its initial value.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

        } catch (Throwable ignored) {
        }
        this.powerManager = ((PowerManager)getSystemService(POWER_SERVICE));
        this.SensorwakeLock = this.powerManager.newWakeLock(this.field,getLocalClassName());

        // Turns the screen off while the phone is against the face and back on when moved away.
        sensorEventListener = new SensorEventListener() {

            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {

            }

            public void onSensorChanged(SensorEvent event)
            {
                // A reading of exactly 0 counts as near. Any other value counts as far.
                if (event.values[0] ==0.0f)
                {
                    // Wake locks are reference counted by default. Acquiring only when not held
                    // keeps one release enough to drop the lock.
                    if(SensorwakeLock.isHeld() == false)
                    {
                        SensorwakeLock.acquire();
                    }
                }
                else if(SensorwakeLock.isHeld() == true)
                {
                    SensorwakeLock.release();
                }
            }
        };


        //register the event listener
        mSensorManager.registerListener(sensorEventListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);






    }


    /**
     * Milliseconds to "mm:ss", truncating partial seconds. 125000 gives 125 s, which is "02:05".
     * Minutes are not capped, so 3600000 gives "60:00". Locale.US keeps the digits ASCII.
     */
    public static String formatTimespan(long timespan)
    {
        long totalSecs = timespan / 1000;
        long mins = totalSecs / 60;
        long secs = totalSecs % 60;
        return String.format(Locale.US,"%02d:%02d", mins, secs);
    }



    @Override
    public void onPause()
    {
        super.onPause();



    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Set mixpanel
        MixPanel.superProperties(this,"Page","CallSession");
    }

    @Override
    protected void onDestroy()
    {
        // make sure to turn off the sensor and release the wakelock

        if(mSensorManager != null)
            mSensorManager.unregisterListener(sensorEventListener, mProximity);
        // The listener is unregistered first, so no late sensor event can re-acquire the lock
        // after this release.
        if (SensorwakeLock.isHeld())
        {
            SensorwakeLock.release();
        }
        super.onDestroy();

        if(mSensorManager != null)
            mSensorManager.unregisterListener(sensorEventListener, mProximity);
        if (SensorwakeLock.isHeld())
        {
            SensorwakeLock.release();
        }

    }




    //Listener to call
    //onCallProgress indicated call progress tone is playing
    @Override
    public void onCallProgressing(Call call)
    {

        // Runs only for outgoing calls: the ringback tone plus a pulsing face while the other side
        // rings.
        mAudioPlayer.playProgressTone();

        if(fade_in_out != null)
        {
            //Attached then play
            black_face.setAnimation(fade_in_out);
            black_face.startAnimation(fade_in_out);
        }

        if(parker_or_leaver_string.equals("Parker"))
        {
            //Show as calling leaver
            outgoing_callState.setText("Calling Leaver...");
            outgoing_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));
        } else if(parker_or_leaver_string.equals("Leaver"))
        {
            //Show as calling Parker
            outgoing_callState.setText("Calling Parker...");
            outgoing_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

        }


    }


    //Call was answered, show the in-call session


    @Override
    public void onCallEstablished(Call call)
    {
        // Makes the hardware volume keys adjust call volume while the call is up. onCallEnded
        // restores the default.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


        if(incall_session_layout.getVisibility() == View.GONE)
        {
            incall_session_layout.setVisibility(View.VISIBLE);
        }

        if(hangup_Button.getVisibility() == View.GONE)
            hangup_Button.setVisibility(View.VISIBLE);
        if(soundbutton_layout.getVisibility() == View.GONE)
            soundbutton_layout.setVisibility(View.VISIBLE);
        if(outgoingcall_layout.getVisibility() == View.VISIBLE)
            outgoingcall_layout.setVisibility(View.GONE);
        if(accept_decline_layout.getVisibility() ==View.VISIBLE)
            accept_decline_layout.setVisibility(View.GONE);
        if(black_face.getVisibility()==View.VISIBLE)
        {
            black_face.setVisibility(View.GONE);

        }


        // Both tones are stopped because either side may reach this point: the caller has the
        // progress tone, the receiver the ringtone.
        mAudioPlayer.stopProgressTone();
        mAudioPlayer.stopRingtone();

        //Count up the call duration
        timer = new CountdownTimer();
        // Ticks every 1000 ms and shows the tick value as mm:ss in green on incoming_callState.
        // onCallEnded cancels it.
        timer.registerCallback(999999999, 1000, new CountdownTimer.CountdownCallback() {
            @Override
            public void onInterval(int remainSecs) {

                final Converter.Time time = Converter.convert(remainSecs);
                String minute = String.valueOf(time.getMinute());
                String second = String.valueOf(time.getSecond());
                // Zero-pads to two digits, so 5 becomes "05" and 12 stays "12".
                if (minute.length() == 1)
                    minute = "0" + minute;

                if (second.length() == 1)
                    second = "0" + second;

                final String finalMinute = minute;
                final String finalSecond = second;

                // Views may only be touched on the UI thread, so the text update is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        incoming_callState.setText(finalMinute +":"+ finalSecond);
                        incoming_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyBggreen));

                    }
                });
            }

            @Override
            public void onTerminated() {
            }
        });







    }

    //Call ended, reset audio, grey out the controls and close the dialogue
    @Override
    public void onCallEnded(Call call)
    {
        // Hands the volume keys back to the default stream once the call is over.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        //Immediate Unmute and turn off loudspeaker

        if(sinchManager.isMute()== true)
        {
            // Mute and speaker are held by the shared sinchManager, not by this screen. Resetting
            // them keeps the next call from starting muted or on speaker.
            sinchManager.mute(false);
        }

        if(sinchManager.isLoudSpeakerOn() == true)
        {

            sinchManager.loudSpeaker(false);

        }


        mAudioPlayer.stopProgressTone();
        mAudioPlayer.stopRingtone();

        android.util.Log.d("Sessionler", "END LIAO LO");

        if(incoming_callState.getVisibility()==View.GONE)
        {
            incoming_callState.setVisibility(View.VISIBLE);
        }
        incoming_callState.setText("Call Ended");
        incoming_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));

        if(outgoing_callState.getVisibility() ==View.GONE)
        {
            outgoing_callState.setVisibility(View.VISIBLE);
        }
        outgoing_callState.setText("Call Ended");
        outgoing_callState.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.parkeasyTextpureblack));


        //Grey out the button
        hangup_Button.setAlpha(0.5f);
        hangup_Button.setClickable(false);

        accept_Button.setAlpha(0.5f);
        accept_Button.setClickable(false);
        decline_Button.setAlpha(0.5f);
        decline_Button.setClickable(false);

        speaker_Button.setAlpha(0.5f);
        speaker_Button.setClickable(false);
        mute_Button.setAlpha(0.5f);
        mute_Button.setClickable(false);


        if(black_face.getVisibility()==View.VISIBLE)
        {
            black_face.setVisibility(View.GONE);
        }
        //Stop Timer

        if(timer != null)
        {
            timer.cancel();
        }





        // The handler is bound to the looper of the thread running onCallEnded. The 2000 ms delay
        // keeps "Call Ended" readable before the popup fades out.
        final Handler callhandler = new Handler();
        callhandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                //Fade out the dialogue
                Animation fade_out_tag_peace = AnimationUtils.loadAnimation(CallSession.this, R.anim.fade_out_expand);
                popup_layout.startAnimation(fade_out_tag_peace);

                fade_out_tag_peace.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // finish() waits for the fade to end so the popup animation is not cut
                        // off.
                        black_overlay_layout.setVisibility(View.GONE);
                        finish();

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });







            }
        }, 2000);  // 2 Seconds

        // Done at once rather than after the delay, so the screen cannot stay off while "Call
        // Ended" is shown.
        if(mSensorManager != null)
            mSensorManager.unregisterListener(sensorEventListener, mProximity);
        if (SensorwakeLock.isHeld())
        {
            SensorwakeLock.release();
        }




    }

    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs)
    {

        // Only logs. No push is sent from this screen.
        android.util.Log.d("Got pushNotification","Got");

    }


    /*
    PERMISSION
     */


    //Phone State and Microphone Permission
    private boolean checkSinchPermissions()
    {

        // Below API 23 these permissions are granted at install, so no runtime check is needed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M )
        {

            //Api is equal or 23 or greater


            //Get the Permission State
            int phone = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE);
            int microphone = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO);

            // If denied let user to grant it
            List<String> permission_request = new ArrayList<String>();

            if (phone != PackageManager.PERMISSION_GRANTED)
            {
                permission_request.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (microphone != PackageManager.PERMISSION_GRANTED)
            {
                permission_request.add(Manifest.permission.RECORD_AUDIO);
            }

            // User request the permission

            if (permission_request.isEmpty() == false)
            {
                //if permission denied then request user to ask
                //Input the permission array into the function;
                ActivityCompat.requestPermissions(this, permission_request.toArray(new String[permission_request.size()]), REQUEST);
                // The request is asynchronous. The outcome arrives in onRequestPermissionsResult,
                // which only shows toasts and does not answer the call.
                return false;
            }




        }



        return true;
    }

    //get the result of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission_request, int[] grantResults)

    {

        // grantResults[i] belongs to permission_request[i]. Both arrays are empty when the request
        // is interrupted, and then the loop does nothing.
        for (int i=0; i<permission_request.length;i++)
        {
            String permission = permission_request[i];
            switch (permission)
            {
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Phone state permission granted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Microphone permission granted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Microphone permission denied", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permission_request, grantResults);
    }

}
