package com.alvetix.dukiplayer.model;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Serializable holder for three BigIntegers plus string fields; note can be set but has no getter,
 * and label, tag and code are plain strings.
 */
public class CryptoKeys implements Serializable{
    private String ref;
    private String tag;
    private String label;
    private String code;
    private String note;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger modulus;


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrimeP(BigInteger primeP) {
        this.primeP = primeP;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String serialNo) {
        this.ref = serialNo;
    }

    public void setPrimeQ(BigInteger primeQ) {
        this.primeQ = primeQ;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setModulus(BigInteger modulus) {
        this.modulus = modulus;
    }

    public String getCode() {
        return code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public BigInteger getPrimeP() {
        return primeP;
    }
    public void setCode(String code){
        this.code = code;
    }
    public BigInteger getPrimeQ() {
        return primeQ;
    }
    public BigInteger getModulus() {
        return modulus;
    }
}
