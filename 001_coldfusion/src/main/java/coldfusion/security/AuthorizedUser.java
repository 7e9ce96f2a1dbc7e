package coldfusion.security;

/**
 * Stand-in for the signed-in user of a remote-development request: sign-in is not part of this
 * runtime, so every request is let through under the name it gives, if any.
 */
public class AuthorizedUser {
    private final String name;

    public AuthorizedUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
