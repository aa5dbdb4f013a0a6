/*
 * Holds process-wide settings, login state, the signed-in user's record, colour-card lists, and
 * location and device values as static fields with paired accessors, so any screen or helper reads
 * the same values without passing them around. Nothing here loads or saves them, so each process
 * start begins from the defaults below until callers set them. Login code such as WXLogin.login
 * writes userInfo and loginState together, and the user getters below read fields out of that
 * record. List getters hand out the stored list itself, so a caller that adds to it changes what
 * every other caller sees.
 */
package com.smart.android.ourstuccocolor.modules;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局静态变量：设置、登录状态、用户信息
 */
public class StaticVariable {
    //应用版本
    private static String appVersion = "";
    //色相容差(度)
    private static double hueTolerance = 10;
    //色差容差 ΔE
    private static double deltaTolerance = 5;
    //排除白色/黑色的容差
    private static int whiteTolrance = 20;
    //图片分析的颜色数量
    private static int analysisColorsNum = 6;
    //QC合格的色差
    private static double testOkDeltaE = 1.0;
    //开关
    private static boolean switch1 = false;
    private static boolean switch2 = false;
    private static boolean switch3 = false;
    //是否需要校准
    private static boolean needsCalibration = true;
    //上次的登录方式 0微信 1手机 2华为
    private static int lastLoginMethord = 1;
    //登录状态及用户信息
    private static boolean loginState = false;
    /**
     * Starts as an empty object rather than null. setUserInfo may still replace it with null,
     * which is why the derived getters below check for it.
     */
    private static JSONObject userInfo = new JSONObject();
    //色卡
    private static boolean isColorCardReady = false;
    private static boolean colorHasUpdate = false;
    /**
     * Both card-type lists start empty and are replaced whole by their setters. Their getters
     * return the live list, not a copy.
     */
    private static List<JSONObject> localCardTypeList = new ArrayList<>();
    private static List<JSONObject> serverCardTypeList = new ArrayList<>();
    //位置及设备
    private static double latitude = 0;
    /**
     * Both coordinates stay 0 until a setter is called.
     */
    private static double longitude = 0;
    private static String cityNum = "";
    private static String cityName = "";
    private static String localIp = "";
    private static String deviceId = "";

    public static void setAppVersion(String appVersion) {
        StaticVariable.appVersion = appVersion;
    }

    public static double getHueTolerance() {
        return hueTolerance;
    }

    public static void setHueTolerance(double hueTolerance) {
        StaticVariable.hueTolerance = hueTolerance;
    }

    public static double getDeltaTolerance() {
        return deltaTolerance;
    }

    public static void setDeltaTolerance(double deltaTolerance) {
        StaticVariable.deltaTolerance = deltaTolerance;
    }

    public static int getWhiteTolrance() {
        return whiteTolrance;
    }

    public static void setWhiteTolrance(int whiteTolrance) {
        StaticVariable.whiteTolrance = whiteTolrance;
    }

    public static int getAnalysisColorsNum() {
        return analysisColorsNum;
    }

    public static void setAnalysisColorsNum(int analysisColorsNum) {
        StaticVariable.analysisColorsNum = analysisColorsNum;
    }

    public static double getTestOkDeltaE() {
        return testOkDeltaE;
    }

    public static void setTestOkDeltaE(double testOkDeltaE) {
        StaticVariable.testOkDeltaE = testOkDeltaE;
    }

    public static boolean getSwitch1() {
        return switch1;
    }

    public static void setSwitch1(boolean switch1) {
        StaticVariable.switch1 = switch1;
    }

    public static boolean getSwitch2() {
        return switch2;
    }

    public static void setSwitch2(boolean switch2) {
        StaticVariable.switch2 = switch2;
    }

    public static boolean getSwitch3() {
        return switch3;
    }

    public static void setSwitch3(boolean switch3) {
        StaticVariable.switch3 = switch3;
    }

    public static boolean getNeedsCalibration() {
        return needsCalibration;
    }

    public static void setNeedsCalibration(boolean needsCalibration) {
        StaticVariable.needsCalibration = needsCalibration;
    }

    public static int getLastLoginMethord() {
        return lastLoginMethord;
    }

    public static void setLastLoginMethord(int lastLoginMethord) {
        StaticVariable.lastLoginMethord = lastLoginMethord;
    }

    public static boolean getLoginState() {
        return loginState;
    }

    public static void setLoginState(boolean loginState) {
        StaticVariable.loginState = loginState;
    }

    /**
     * Returns the stored object itself, so edits through it change the shared user record.
     */
    public static JSONObject getUserInfo() {
        return userInfo;
    }

    /**
     * Replaces the whole record. WXLogin passes in a parsed copy of the server data with
     * access_token removed.
     */
    public static void setUserInfo(JSONObject userInfo) {
        StaticVariable.userInfo = userInfo;
    }

    //用户编号、姓名、ID、客户号都取自用户信息
    public static String getUserNum() {
        // Reads through get and myConvertToString, so a numeric number such as 1001 becomes
        // "1001". A missing key or a null record gives "".
        return userInfo == null ? "" : Utility.myConvertToString(userInfo.get("number"));
    }

    public static String getUserName() {
        // Unlike the other user getters, this returns null, not "", when the record or its name
        // key is missing.
        return userInfo == null ? null : userInfo.getString("name");
    }

    public static String getUserId() {
        return userInfo == null ? "" : Utility.myConvertToString(userInfo.get("id"));
    }

    public static String getCusNum() {
        return userInfo == null ? "" : Utility.myConvertToString(userInfo.get("cusNum"));
    }

    public static boolean getIsColorCardReady() {
        return isColorCardReady;
    }

    public static void setIsColorCardReady(boolean isColorCardReady) {
        StaticVariable.isColorCardReady = isColorCardReady;
    }

    public static void setColorHasUpdate(boolean colorHasUpdate) {
        StaticVariable.colorHasUpdate = colorHasUpdate;
    }

    public static List<JSONObject> getLocalCardTypeList() {
        return localCardTypeList;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public static void setLocalCardTypeList(List<JSONObject> localCardTypeList) {
        StaticVariable.localCardTypeList = localCardTypeList;
    }

    public static List<JSONObject> getServerCardTypeList() {
        return serverCardTypeList;
    }

    public static void setServerCardTypeList(List<JSONObject> serverCardTypeList) {
        StaticVariable.serverCardTypeList = serverCardTypeList;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static void setLatitude(double latitude) {
        StaticVariable.latitude = latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static void setLongitude(double longitude) {
        StaticVariable.longitude = longitude;
    }

    public static String getCityNum() {
        return cityNum;
    }

    public static String getCityName() {
        return cityName;
    }

    public static String getLocalIp() {
        return localIp;
    }

    public static void setLocalIp(String localIp) {
        StaticVariable.localIp = localIp;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        StaticVariable.deviceId = deviceId;
    }
}
