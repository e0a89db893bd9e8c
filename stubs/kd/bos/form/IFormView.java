package kd.bos.form;

/** Stand-in host: the view of a form (called members only); FormViewStub records what is done to it. */
public interface IFormView {
    void showErrorNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);
}
