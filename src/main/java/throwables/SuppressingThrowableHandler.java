package throwables;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adds suppressed exceptions directly to the cause when the platform supports it.
 */
public class SuppressingThrowableHandler extends kotlin.internal.PlatformImplementations {
	@Override 
	public void addSuppressed(Throwable cause, Throwable exception) {
		Intrinsics.checkNotNullParameter(cause, "cause");
		Intrinsics.checkNotNullParameter(exception, "exception");

		// Throwable.addSuppressed exists from Android API level 19; when the level is unknown, as
		// off Android, support is assumed.
		if (isSuppressionSupported(19)) {
			cause.addSuppressed(exception);
		} else {
			super.addSuppressed(cause, exception);
		}
	}

	/**
	 * Returns `true` if the Android SDK level is unknown or at least the given level.
	 */
	private final boolean isSuppressionSupported(int minSdk) {
		Integer sdk = SdkVersionHolder.SDK_INT;
		return sdk == null || sdk.intValue() >= minSdk;
	}

	private static final class SdkVersionHolder {
		public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();

		public static final Integer SDK_INT;

		static {
			Integer potentialSdk;

			try {
				// Reflection lets this class load where android.os.Build is missing; any failure
				// leaves the level unknown.
				Object thisField = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
				if (thisField instanceof Integer) {
					potentialSdk = (Integer) thisField;
				} else {
					potentialSdk = null;
				}
			} catch (Throwable ignored) {
				potentialSdk = null;
			}
			
			// Zero or negative values also count as unknown.
			SDK_INT = (potentialSdk != null) && (potentialSdk > 0) ? potentialSdk : null;
		}
	}
}
