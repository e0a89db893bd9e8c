package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in host: a form view that records visibility, enabled state, notifications and view updates. */
public class FormViewStub implements IFormView {
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<String> errorNotifications = new ArrayList<>();
    public final List<String> updatedViews = new ArrayList<>();

    @Override
    public void showErrorNotification(String message) {
        // This stub only appends the message to errorNotifications, whereas a real form view shows
        // it to the user.
        errorNotifications.add(message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }
}
