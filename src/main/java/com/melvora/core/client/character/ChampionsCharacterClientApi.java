package com.melvora.core.client.character;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the character API. The preview renderer is provided by an add-on as a
 * {@link ServiceLoader} service ({@code META-INF/services/...CharacterPreviewRenderer}); without one
 * the screens show glyphs and busts instead of figures.
 */
public final class ChampionsCharacterClientApi {
	private static CharacterPreviewRenderer preview;
	private static boolean searched;

	private ChampionsCharacterClientApi() {
	}

	/** The preview renderer, or null when no add-on provides one. Looked up once. */
	@Nullable
	public static synchronized CharacterPreviewRenderer preview() {
		if (!searched) {
			searched = true;
			try {
				Iterator<CharacterPreviewRenderer> found = ServiceLoader.load(CharacterPreviewRenderer.class,
						ChampionsCharacterClientApi.class.getClassLoader()).iterator();
				preview = found.hasNext() ? found.next() : null;
			} catch (ServiceConfigurationError | LinkageError broken) {
				preview = null;
			}
		}
		return preview;
	}
}
