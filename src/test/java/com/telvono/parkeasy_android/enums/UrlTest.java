package com.telvono.parkeasy_android.enums;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class UrlTest {

    @After
    public void clearSetting() {
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void resolvesAgainstProductionUnlessTheSettingPointsElsewhere() {
        assertEquals("https://production.service.example/signInJSON", Url.SIGN_IN.getUrl());

        System.setProperty(Url.BASE_URL_PROPERTY, "http://localhost:8080/");
        assertEquals("http://localhost:8080/signInJSON", Url.SIGN_IN.getUrl());
        assertEquals("http://localhost:8080//manualEndSessionJSON", Url.END_HOURLY_CHARGE_SESSION.getUrl());
    }
}
