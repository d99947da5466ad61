/*
 * Shows a template supplied from outside. setTemplate only replaces the stored one, so callers
 * must invalidate the screen for the host to fetch it again.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;

class TemplateScreen extends Screen {
    private Template template;

    TemplateScreen(CarContext carContext, Template template) {
        super(carContext);
        this.template = template;
    }

    @Override
    public Template onGetTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
