/*
 * Static helper that shows a short CarToast with the given message in the car context.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;

public abstract class Toaster {
    public static void showToast(final ContentSource contentSource, CarContext carContext, String message) {
        CarToast.makeText(
                carContext,
                message,
                CarToast.LENGTH_SHORT).show();
    }
}
