package tv.belsario.utils.Async;

/**
 * One HTTP response header as handed to the response handlers.
 */
public class Header {

    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
