/*
 * Wraps a tracer so that Elasticsearch client calls are traced only inside an existing, real
 * trace. Every method delegates to the wrapped tracer, except two. Span building and context
 * injection do nothing when there is no active span or when the active span is a no-op span.
 */
package com.talsatra.dl.repo.es.client;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopSpan;
import io.opentracing.noop.NoopSpanBuilder;
import io.opentracing.propagation.Format;

public class RestClientTracer implements Tracer {
  private final Tracer globalTracer;

  public RestClientTracer(Tracer globalTracer) {
    this.globalTracer = globalTracer;
  }

  @Override
  public ScopeManager scopeManager() {
    return globalTracer.scopeManager();
  }

  @Override
  public Span activeSpan() {
    return globalTracer.activeSpan();
  }

  @Override
  public Scope activateSpan(Span span) {
    return globalTracer.activateSpan(span);
  }

  @Override
  public SpanBuilder buildSpan(String operationName) {
    //  don't trace if there's no parent span
    if (globalTracer.activeSpan() == null || globalTracer.activeSpan() instanceof NoopSpan) {
      return NoopSpanBuilder.INSTANCE;
    }
    // The requested operation name is ignored, so every traced call gets the same span name.
    return globalTracer.buildSpan("elasticSearch");
  }

  @Override
  public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
    // Injection is skipped under the same condition as span building, so no trace headers are sent
    // without a real parent.
    if (globalTracer.activeSpan() == null || globalTracer.activeSpan() instanceof NoopSpan) {
      return;
    }
    globalTracer.inject(spanContext, format, carrier);
  }

  @Override
  public <C> SpanContext extract(Format<C> format, C carrier) {
    return globalTracer.extract(format, carrier);
  }

  @Override
  public void close() {
    // Closing this wrapper also closes the wrapped tracer, which is the global tracer when it is
    // created by RestClientManager.
    globalTracer.close();
  }
}
