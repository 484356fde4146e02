/*
 * Holds server details that Gson fills from JSON, each field bound to the key in its
 * SerializedName annotation, with plain getters and setters. Hardware type and serial number
 * arrive as lists of integers, and every other value is a single number.
 */
package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KnxJsonServerDetailsResponseData {
    @SerializedName("HardwareType")
    ArrayList<Integer> hardwareType;
    @SerializedName("HardwareVersion")
    int hardwareVersion;
    @SerializedName("FirmwareVersion")
    int firmwareVersion;
    @SerializedName("KnxManufacturerCodeDev")
    int knxManufacturerCodeDev;
    @SerializedName("KnxManufacturerCodeApp")
    int knxManufacturerCodeApp;
    @SerializedName("ApplicationId")
    int applicationId;
    @SerializedName("ApplicationVersion")
    int applicationVersion;
    @SerializedName("SerialNumber")
    ArrayList<Integer> serialNumber;
    @SerializedName("TimeSinceReset")
    long timeSinceReset;
    @SerializedName("BusConnectionState")
    int busConnectionState;
    @SerializedName("MaximalBufferSize")
    int maximalBufferSize;
    @SerializedName("LengthOfDescriptionString")
    int lengthOfDescriptionString;
    @SerializedName("Baudrate")
    int Baudrate;
    @SerializedName("CurrentBufferSize")
    int currentBufferSize;
    @SerializedName("ProgrammingMode")
    int programmingMode;
    @SerializedName("ProtocolVersion")
    int protocolVersion;
    @SerializedName("IndicationSending")
    int indicationSending;
    @SerializedName("ProtocolVersionWebServices")
    int protocolVersionWebServices;

    public ArrayList<Integer> getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(ArrayList<Integer> hardwareType) {
        this.hardwareType = hardwareType;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Returns the number as decimal text, so 17 gives "17", while the setter takes an int.
     */
    public String getFirmwareVersion() {
        return String.valueOf(firmwareVersion);
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getKnxManufacturerCodeDev() {
        return knxManufacturerCodeDev;
    }

    public void setKnxManufacturerCodeDev(int knxManufacturerCodeDev) {
        this.knxManufacturerCodeDev = knxManufacturerCodeDev;
    }

    public int getKnxManufacturerCodeApp() {
        return knxManufacturerCodeApp;
    }

    public void setKnxManufacturerCodeApp(int knxManufacturerCodeApp) {
        this.knxManufacturerCodeApp = knxManufacturerCodeApp;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public int getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public ArrayList<Integer> getSerialNumber() {
        return serialNumber;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setSerialNumber(ArrayList<Integer> serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getTimeSinceReset() {
        return timeSinceReset;
    }

    public void setTimeSinceReset(long timeSinceReset) {
        this.timeSinceReset = timeSinceReset;
    }

    public int getBusConnectionState() {
        return busConnectionState;
    }

    public void setBusConnectionState(int busConnectionState) {
        this.busConnectionState = busConnectionState;
    }

    public int getMaximalBufferSize() {
        return maximalBufferSize;
    }

    public void setMaximalBufferSize(int maximalBufferSize) {
        this.maximalBufferSize = maximalBufferSize;
    }

    public int getLengthOfDescriptionString() {
        return lengthOfDescriptionString;
    }

    public void setLengthOfDescriptionString(int lengthOfDescriptionString) {
        this.lengthOfDescriptionString = lengthOfDescriptionString;
    }

    public int getBaudrate() {
        return Baudrate;
    }

    /**
     * Assigns the capitalized field directly, as no parameter shadows it.
     */
    public void setBaudrate(int baudrate) {
        Baudrate = baudrate;
    }

    public int getCurrentBufferSize() {
        return currentBufferSize;
    }

    public void setCurrentBufferSize(int currentBufferSize) {
        this.currentBufferSize = currentBufferSize;
    }

    public int getProgrammingMode() {
        return programmingMode;
    }

    public void setProgrammingMode(int programmingMode) {
        this.programmingMode = programmingMode;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getIndicationSending() {
        return indicationSending;
    }

    public void setIndicationSending(int indicationSending) {
        this.indicationSending = indicationSending;
    }

    public int getProtocolVersionWebServices() {
        return protocolVersionWebServices;
    }

    public void setProtocolVersionWebServices(int protocolVersionWebServices) {
        this.protocolVersionWebServices = protocolVersionWebServices;
    }
}
