/*
 * Marks media as a photo and supplies the ".jpg" extension used for generated photo file names.
 */
package ru.ip.server.integration.messenger;

public class TelegramPhoto extends TelegramMedia {

    public static final String PHOTO_EXTENSION = ".jpg";

}
