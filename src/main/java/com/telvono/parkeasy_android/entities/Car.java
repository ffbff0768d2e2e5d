package com.telvono.parkeasy_android.entities;

/**
 * The user's car. Only the plate number is required; make, model and color stay null until set.
 */
public class Car {

    private String carPlateNumber;
    private String make;
    private String model;
    private String color;

    public Car(String carPlateNumber) {
        this.carPlateNumber = carPlateNumber;
    }

    public String getCarPlateNumber() {
        return carPlateNumber;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
