package unnamed;

/** The QA setup bundle or its contract in the delivery spec is missing or invalid. */
public final class SetupContractException extends Exception {
    public SetupContractException(String message) {
        super(message);
    }

    public SetupContractException(String message, Throwable cause) {
        super(message, cause);
    }
}
