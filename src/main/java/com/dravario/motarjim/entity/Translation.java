/*
 * Holds one history entry: both languages, both texts, the row id and the date string written by
 * DataHelper. Flag images come from Language.getIcon via a throwaway Language that carries only
 * the code. getRelativeDateString turns the stored date into a phrase relative to now.
 */
package com.dravario.motarjim.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import java.sql.Timestamp;
import java.util.Date;

public class Translation {

    private String languageInput;
    private String languageOutput;
    private String textInput;
    private String textOutput;
    private int id;
    private String date;


    public String getLanguageInput() {
        return languageInput;
    }

    public void setLanguageInput(String languageInput) {
        this.languageInput = languageInput;
    }

    public String getLanguageOutput() {
        return languageOutput;
    }

    public void setLanguageOutput(String languageOutput) {
        this.languageOutput = languageOutput;
    }

    public String getTextInput() {
        return textInput;
    }

    public void setTextInput(String textInput) {
        this.textInput = textInput;
    }

    public String getTextOutput() {
        return textOutput;
    }

    public void setTextOutput(String textOutput) {
        this.textOutput = textOutput;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Only the code is set, so just getIcon is usable on this temporary Language.
     */
    public Bitmap getInputFlag(Context c) {
        Language l = new Language();
        l.setCode(getLanguageInput());

        return l.getIcon(c);
    }

    public Bitmap getOutputFlag(Context c) {
        Language l = new Language();
        l.setCode(getLanguageOutput());
        return l.getIcon(c);
    }

    /**
     * The date must be in the format DataHelper writes. Timestamp.valueOf sits outside the try, so
     * a date in any other format throws to the caller.
     */
    public String getRelativeDateString(){
        Timestamp timestamp = Timestamp.valueOf(getDate());
        Date currentDate = new Date();
        String relativeDate;

        try{
            // Resolution is one second, so a row saved five minutes ago reads as a phrase like "5
            // minutes ago". If this call fails, the raw date string is shown instead.
            relativeDate = DateUtils.getRelativeTimeSpanString(timestamp.getTime(), currentDate.getTime(), DateUtils.SECOND_IN_MILLIS).toString();
        }catch(Exception e){
            relativeDate = getDate();
        }

        return relativeDate;
    }

}
