/*
 * Pairs a category of load failure with the throwable behind it; only the category has a getter.
 */
package imaging;

public class LoadFailure {
	
    public enum ErrorType {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }
    
	private final ErrorType type;
    private final Throwable error;
    
    public LoadFailure(ErrorType type, Throwable error) {
		this.type = type;
		this.error = error;
	}
    
    public ErrorType getType() {
		return this.type;
	}
}
