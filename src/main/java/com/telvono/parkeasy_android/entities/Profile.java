/*
 * Holds a user's name, email, phone number and car as passed to the constructor. Only the car can
 * change afterwards, through setCar, and getCar returns whichever car was set last, which may be
 * null.
 */
package com.telvono.parkeasy_android.entities;

/**
 * The signed-in user's details. The car is null when the user has none.
 */
public class Profile {

    private String name;
    private String email;
    private String phoneNumber;
    private Car car;

    public Profile(String name, String email, String phoneNumber, Car car) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.car = car;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Car getCar() {
        return car;
    }

    /**
     * Null is accepted and leaves the profile with no car.
     */
    public void setCar(Car car) {
        this.car = car;
    }
}
