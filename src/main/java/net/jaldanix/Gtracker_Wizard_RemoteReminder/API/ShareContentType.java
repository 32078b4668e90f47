/*
 * MIME type strings for shared content: plain text exactly, and image, video, audio and any file
 * as wildcards.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ShareContentType {
    String TEXT  = "text/plain";

    String IMAGE = "image/*";
    String VIDEO = "video/*";
    String AUDIO = "audio/*";
    String FILE  = "*/*";
}
