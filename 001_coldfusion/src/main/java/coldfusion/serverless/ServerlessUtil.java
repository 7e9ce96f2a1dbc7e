package coldfusion.serverless;

public final class ServerlessUtil {
    private ServerlessUtil() {
    }

    /** True when running as an AWS Lambda function. */
    public static boolean isLambdaEnv() {
        // The Lambda runtime sets this variable; any value, even an empty one, counts.
        return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
    }
}
