package coldfusion.security.settings;

/** A value breaks a security setting of the server. */
public class SecuritySettingException extends RuntimeException {
    public SecuritySettingException(String message) {
        super(message);
    }
}
