/*
 * Holds one color card record: identity, catalog fields, price and audit fields. It also holds its
 * Lab color and the two color differences that ClassFun.getDeltaList writes when ranking cards
 * against a sample. It implements Serializable. Its Lab value can be set whole through setLab, or
 * one component at a time through setL, setA and setB, which matches records that arrive with
 * separate l, a and b fields.
 */
package com.smart.android.ourstuccocolor.modules;

import com.smart.android.ourstuccocolor.colorspace.LAB;

import java.io.Serializable;

/**
 * 色卡颜色（本地数据库、服务器记录 l/a/b 或测得的颜色）
 */
public class ColorCard implements Serializable {
    private int id;
    private String name;
    private String number;
    private String brandName;
    private String cardTypeName;
    private String cardTypeNum;
    private String keyWord;
    private String hexString;
    private int canTrial;
    private int stopFlag;
    private String lrv;
    private double floorPrice;
    private String source;
    private long createTime;
    private String createMan;
    /**
     * ΔE2000 against the sample this card was last compared with; 0 until getDeltaList or another
     * caller sets it.
     */
    private double deltaE;
    /**
     * ΔCMC(2:1) from the same comparison, with the sample as the standard.
     */
    private double deltaCMC;
    /**
     * Null until setLab or one of setL, setA and setB runs.
     */
    private LAB lab;

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public String getCardTypeNum() {
        return cardTypeNum;
    }

    public void setCardTypeNum(String cardTypeNum) {
        this.cardTypeNum = cardTypeNum;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getHexString() {
        return hexString;
    }

    public void setHexString(String hexString) {
        this.hexString = hexString;
    }

    public int getCanTrial() {
        return canTrial;
    }

    public void setCanTrial(int canTrial) {
        this.canTrial = canTrial;
    }

    public int getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }

    public String getLrv() {
        return lrv;
    }

    public void setLrv(String lrv) {
        this.lrv = lrv;
    }

    public double getFloorPrice() {
        return floorPrice;
    }

    public void setFloorPrice(double floorPrice) {
        this.floorPrice = floorPrice;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCreateMan() {
        return createMan;
    }

    public void setCreateMan(String createMan) {
        this.createMan = createMan;
    }

    public double getDeltaE() {
        return deltaE;
    }

    public void setDeltaE(double deltaE) {
        this.deltaE = deltaE;
    }

    public double getDeltaCMC() {
        return deltaCMC;
    }

    public void setDeltaCMC(double deltaCMC) {
        this.deltaCMC = deltaCMC;
    }

    public LAB getLab() {
        return lab;
    }

    public void setLab(LAB lab) {
        this.lab = lab;
    }

    // 服务器记录的 l、a、b 字段
    public void setL(double l) {
        // Each call builds a new LAB with the current ColorSpaceHelper.illuminant and keeps the
        // other two components, using 0 for them when no Lab exists yet, so l, a and b can arrive
        // in any order. Example: setA(12) on a fresh card gives (0, 12, 0), and setL(60) then
        // gives (60, 12, 0).
        lab = new LAB(ColorSpaceHelper.illuminant, l, lab == null ? 0 : lab.getA(), lab == null ? 0 : lab.getB());
    }

    public void setA(double a) {
        lab = new LAB(ColorSpaceHelper.illuminant, lab == null ? 0 : lab.getL(), a, lab == null ? 0 : lab.getB());
    }

    public void setB(double b) {
        lab = new LAB(ColorSpaceHelper.illuminant, lab == null ? 0 : lab.getL(), lab == null ? 0 : lab.getA(), b);
    }
}
