/*
 * Copies an app asset, named by the args object, into the descriptor of a ContentProvider pipe, so
 * the provider can serve the asset's bytes as a stream. Data moves in 1 MiB chunks until read
 * returns -1. The output is closed first and then the input, and close failures are attached as
 * suppressed exceptions to any copy error. Any Exception, including a missing asset, ends the
 * write silently.
 */
package unnamed;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.InputStream;

import store.androidapplications.mobsik.loader.MobsikPayloadProvider;

public final class PayloadPipeWriter implements ContentProvider.PipeDataWriter {

    public final MobsikPayloadProvider provider;

    public PayloadPipeWriter(MobsikPayloadProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void writeDataToPipe(ParcelFileDescriptor descriptor, Uri uri, String mimeType, Bundle options, Object args) {
        // The cast sits outside the try, so an args value that isn't a String throws to the caller
        // instead of being ignored.
        String assetName = (String) args;
        // The outer catch covers only Exception, so an Error thrown during the copy or a close
        // still leaves this method.
        try {
            InputStream input = provider.getContext().getAssets().open(assetName);
            try {
                FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                try {
                    byte[] buffer = new byte[1048576];
                    while (true) {
                        int count = input.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                } catch (Throwable copyError) {
                    // On a copy failure the output is closed and then the original error is
                    // rethrown, mirroring try-with-resources.
                    try {
                        output.close();
                    } catch (Throwable closeError) {
                        copyError.addSuppressed(closeError);
                    }
                    throw copyError;
                }
                output.close();
            } catch (Throwable writeError) {
                try {
                    input.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
            input.close();
        } catch (Exception ignored) {
            // Failures while copying the asset are ignored.
        }
    }
}
