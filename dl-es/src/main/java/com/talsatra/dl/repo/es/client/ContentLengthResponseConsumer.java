/*
 * Buffers one HTTP response body on the heap and caps its size. The async framework first calls
 * onResponseReceived, which stores the response. onEntityEnclosed then checks the declared length,
 * sizes the buffer and attaches it to that stored response, so the two calls must come in this
 * order. onContentReceived appends each decoded chunk and rechecks the size, and buildResult hands
 * back the stored response.
 */
package com.talsatra.dl.repo.es.client;

import com.talsatra.dl.query.TooManyBytesException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.ContentBufferEntity;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.nio.util.HeapByteBufferAllocator;
import org.apache.http.nio.util.SimpleInputBuffer;
import org.apache.http.protocol.HttpContext;

/**
 * Buffers a response body on the heap, failing with {@link TooManyBytesException} once the body
 * exceeds the limit: up front by its Content-Length, otherwise (e.g. chunked) by the bytes
 * received so far.
 */
public class ContentLengthResponseConsumer extends AbstractAsyncResponseConsumer<HttpResponse> {
  private final int limitBytes;
  private volatile HttpResponse response;
  private volatile SimpleInputBuffer buf;

  public ContentLengthResponseConsumer(int limitBytes) {
    this.limitBytes = limitBytes;
  }

  @Override
  protected void onResponseReceived(HttpResponse response) {
    this.response = response;
  }

  @Override
  protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) {
    long len = entity.getContentLength();
    if (len > limitBytes) {
      throw new TooManyBytesException(limitBytes, len);
    }
    // A length of -1 means unknown, so the buffer starts at 4096 bytes and grows. A known length
    // such as 1000 preallocates exactly 1000 bytes. The int cast holds because len has already
    // passed the int limit check.
    buf = new SimpleInputBuffer(len < 0 ? 4096 : (int) len, HeapByteBufferAllocator.INSTANCE);
    response.setEntity(new ContentBufferEntity(entity, buf));
  }

  @Override
  protected void onContentReceived(ContentDecoder decoder, IOControl ioctrl) throws IOException {
    buf.consumeContent(decoder);
    // The check runs after a chunk is consumed, so the buffer can exceed the limit by up to one
    // chunk before the exception.
    if (buf.length() > limitBytes) {
      throw new TooManyBytesException(limitBytes, buf.length());
    }
  }

  @Override
  protected HttpResponse buildResult(HttpContext context) {
    return response;
  }

  @Override
  protected void releaseResources() {
    response = null;
  }
}
