/*
 * Immutable title and text pair that SensorValue.toRows builds and SensorValuesPane turns into
 * list rows.
 */
package io.raldelor.bimmerlink.androidAuto;

public class SensorRow {

    private final String title;
    private final String text;

    SensorRow(String title, String text) {
        this.title = title;
        this.text = text;
    }

    String getText() {
        return text;
    }

    String getTitle() {
        return title;
    }
}
