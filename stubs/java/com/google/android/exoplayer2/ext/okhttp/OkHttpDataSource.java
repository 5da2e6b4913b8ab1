/*
 * Stand-in for ExoPlayer's extension-okhttp artifact, which the Maven registry used by this build
 * does not serve; written here: an HttpDataSource over the OkHttp Call.Factory it is given.
 */
package com.google.android.exoplayer2.ext.okhttp;

import static com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException.TYPE_OPEN;
import static com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException.TYPE_READ;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.common.util.concurrent.SettableFuture;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

  /**
   * This factory has no setTransferListener, setCacheControl or setContentTypePredicate, which the
   * library's factory offers, so a source made here never has a transfer listener, cache-control
   * header or content-type check.
   */
  public static final class Factory implements HttpDataSource.Factory {
    private final Call.Factory callFactory;
    private final RequestProperties defaultRequestProperties = new RequestProperties();
    @Nullable private String userAgent;

    public Factory(Call.Factory callFactory) { this.callFactory = callFactory; }

    public Factory setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
      return this;
    }

    @Override
    public OkHttpDataSource createDataSource() {
      return new OkHttpDataSource(callFactory, userAgent, defaultRequestProperties);
    }
  }

  private final Call.Factory callFactory;
  @Nullable private final String userAgent;
  private final RequestProperties defaultRequestProperties;
  private final RequestProperties requestProperties = new RequestProperties();
  @Nullable private DataSpec dataSpec;
  @Nullable private Response response;
  @Nullable private InputStream responseByteStream;
  private boolean opened;
  private long bytesToRead;
  private long bytesRead;

  private OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent, RequestProperties defaults) {
    super(/* isNetwork= */ true);
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.defaultRequestProperties = defaults;
  }

  @Override @Nullable public Uri getUri() {
    // The final (post-redirect) URL, so that relative URIs in playlists resolve against it.
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override public int getResponseCode() { return response == null ? -1 : response.code(); }

  @Override public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.emptyMap() : response.headers().toMultimap();
  }

  @Override public void setRequestProperty(String name, String value) { requestProperties.set(name, value); }

  @Override public void clearRequestProperty(String name) { requestProperties.remove(name); }

  @Override public void clearAllRequestProperties() { requestProperties.clear(); }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = bytesToRead = 0;
    transferInitializing(dataSpec);
    Response response;
    try {
      response = execute(callFactory.newCall(buildRequest(dataSpec)));
      this.response = response;
      responseByteStream = response.body().byteStream();
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(e, dataSpec, TYPE_OPEN);
    }
    // Unlike the library, which throws InvalidContentTypeException when a content-type predicate
    // rejects the response, a successful response here is never checked for its content type.
    int code = response.code();
    if (!response.isSuccessful()) {
      if (code == 416 && dataSpec.position > 0
          && dataSpec.position == HttpUtil.getDocumentSize(response.header("Content-Range"))) {
        closeConnectionQuietly(); // Position is exactly the end of the resource: nothing to read.
        opened = true;
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
      }
      byte[] errorBody = new byte[0];
      try {
        errorBody = response.body().bytes();
      } catch (IOException ignored) { /* Keep the empty body. */ }
      closeConnectionQuietly();
      IOException cause = code != 416 ? null
          : new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
      throw new InvalidResponseCodeException(
          code, response.message(), cause, response.headers().toMultimap(), dataSpec, errorBody);
    }
    // A 200 to a ranged request means the server ignored Range: skip to the position ourselves.
    long bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
    long contentLength = response.body().contentLength();
    bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
    opened = true;
    transferStarted(dataSpec);
    try {
      byte[] skipBuffer = new byte[4096];
      while (bytesToSkip > 0) {
        int read = responseByteStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException();
        } else if (read == -1) {
          throw new HttpDataSourceException(
              dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, TYPE_OPEN);
        }
        bytesToSkip -= read;
        bytesTransferred(read);
      }
    } catch (IOException e) {
      closeConnectionQuietly();
      throw e instanceof HttpDataSourceException ? (HttpDataSourceException) e
          : HttpDataSourceException.createForIOException(e, dataSpec, TYPE_OPEN);
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) return 0;
    if (bytesToRead != C.LENGTH_UNSET) {
      long remaining = bytesToRead - bytesRead;
      if (remaining == 0) return C.RESULT_END_OF_INPUT;
      length = (int) Math.min(length, remaining);
    }
    if (responseByteStream == null) return C.RESULT_END_OF_INPUT;
    int read;
    try {
      read = responseByteStream.read(buffer, offset, length);
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(e, dataSpec, TYPE_READ);
    }
    if (read == -1) return C.RESULT_END_OF_INPUT;
    bytesRead += read;
    bytesTransferred(read);
    return read;
  }

  @Override
  public void close() {
    if (opened) {
      opened = false;
      transferEnded();
    }
    closeConnectionQuietly();
    response = null;
    dataSpec = null;
  }

  private Request buildRequest(DataSpec dataSpec) throws HttpDataSourceException {
    HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
    if (url == null) {
      throw new HttpDataSourceException(
          "Malformed URL", dataSpec, PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, TYPE_OPEN);
    }
    Request.Builder builder = new Request.Builder().url(url);
    if (userAgent != null) builder.header("User-Agent", userAgent); // Properties below may override.
    for (Map<String, String> headers : Arrays.asList(defaultRequestProperties.getSnapshot(),
        requestProperties.getSnapshot(), dataSpec.httpRequestHeaders)) {
      for (Map.Entry<String, String> e : headers.entrySet()) {
        builder.header(e.getKey(), e.getValue());
      }
    }
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      builder.header("Range", HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length));
    }
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      builder.header("Accept-Encoding", "identity"); // Keep byte offsets and lengths meaningful.
    }
    // Here a body is only sent with POST; the library sends dataSpec.httpBody for any method that
    // has one, and an empty body only for a POST without one.
    RequestBody body = dataSpec.httpMethod != DataSpec.HTTP_METHOD_POST ? null
        : RequestBody.create(dataSpec.httpBody != null ? dataSpec.httpBody : new byte[0]);
    return builder.method(dataSpec.getHttpMethodString(), body).build();
  }

  /** Runs the call asynchronously, so that interrupting the loading thread cancels it. */
  private static Response execute(Call call) throws IOException {
    SettableFuture<Response> future = SettableFuture.create();
    call.enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) { future.setException(e); }
      @Override public void onResponse(Call c, Response r) { future.set(r); }
    });
    try {
      return future.get();
    } catch (InterruptedException e) {
      call.cancel();
      Thread.currentThread().interrupt();
      throw new InterruptedIOException();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
    }
  }

  private void closeConnectionQuietly() {
    if (response != null) response.close(); // Closes the body, releasing the connection.
    responseByteStream = null;
  }
}
