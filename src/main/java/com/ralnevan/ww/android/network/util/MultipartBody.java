package com.ralnevan.ww.android.network.util;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * A multipart/form-data body of files and streams. Files are opened only when the body is sent,
 * so a missing file is reported to the request's listener rather than thrown here.
 */
public final class MultipartBody {
    private final List<Part> parts = new ArrayList<Part>();

    public MultipartBody() {
    }

    public void addFile(String name, File file) {
        parts.add(new Part(name, file, null, null));
    }

    public void addStream(String name, String fileName, InputStream stream) {
        parts.add(new Part(name, null, fileName, stream));
    }

    /**
     * @param progressHandler receives the upload progress while the entity is written
     * @return the multipart entity holding every part, in the order they were added
     * @throws IOException if a file cannot be opened
     */
    public HttpEntity toEntity(ResponseHandlerInterface progressHandler) throws IOException {
        RequestParams params = new RequestParams();
        for (Part part : parts) {
            if (part.file != null) {
                params.put(part.name, part.file);
            } else {
                params.put(part.name, part.stream, part.fileName);
            }
        }
        return params.getEntity(progressHandler);
    }

    private static final class Part {
        final String name;
        final File file;
        final String fileName;
        final InputStream stream;

        Part(String name, File file, String fileName, InputStream stream) {
            this.name = name;
            this.file = file;
            this.fileName = fileName;
            this.stream = stream;
        }
    }
}
