package br.org.mivofen.smartcleanup;

/**
 * Dummy permission class to implement Permission on Intent calls.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class Manifest
{
    public static final class permission
    {
        /**
         * Custom permission name used when sending or receiving intents that require it.
         */
        public static final String STORAGE_PERMISSION = "br.org.mivofen.smartcleanup.STORAGE_PERMISSION";
    }
}
