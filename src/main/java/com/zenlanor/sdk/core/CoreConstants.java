package com.zenlanor.sdk.core;

/**
 * Fixed places the SDK uses; read once the SDK has been initialised.
 */
public class CoreConstants {

	/** Where downloaded pay plug-ins are kept: the plugin folder of the app's own files, ending with "/". */
	public static final String pluginDir = SdkContext.getContext().getFilesDir().getAbsolutePath() + "/plugin/";
}
