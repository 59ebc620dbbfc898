/*
 * Builds plain fallback message texts: each code-based method puts a fixed word before the code,
 * only the error text adds its options, and a property name comes back unchanged.
 */
package net.alromex.sgf;

/** This class contains methods that return the texts of messages.
 * This implementation returns plain default texts.
 * 
 *
 */
public class PlatformInterfaces {
	public String getErrorMessageText(int error, Object[] options) {
		StringBuilder message = new StringBuilder("Error " + error);
		// Null arrays and null entries are skipped, so error 3 with options {"a", null, 5} gives
		// "Error 3 a 5".
		if (options != null)
			for (Object o : options)
				if (o != null) {
					message.append(" ");
					message.append(o.toString());
				}
		return message.toString();
	}

	public String getSgfAnnotationText(int annotation) {
		return "Annotation " + annotation;
	}

	/**
	 * The options are ignored, so the text holds only the code.
	 */
	public String getSgfExceptionText(int exception, Object[] options) {
		return "Exception " + exception;
	}

	public String getSgfPropertyName(String operation) {
		return operation;
	}
	
	public String getSgfResultText(int result) {
		return "result " + result;
	}

	public String getSgfText(int text, Object[] options) {
		return "text " + text;
	}
}
