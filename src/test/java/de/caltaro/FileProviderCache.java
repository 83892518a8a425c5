package de.caltaro;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/** FileProvider caches its roots for the whole sandbox, while Robolectric gives each test new directories. */
public final class FileProviderCache {
    private FileProviderCache() {
    }

    public static void clear() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
