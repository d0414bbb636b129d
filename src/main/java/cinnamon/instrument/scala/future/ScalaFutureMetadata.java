/*
 * Stores one opaque context on a Scala Future through the cnmMetadata accessor of the promise
 * class. DEFAULT is chosen once, when the class loads. When version.number in library.properties
 * is missing or starts with 2.12., ForPromise is used, which checks scala.concurrent.impl.Promise.
 * Any other version uses ForDefaultPromise, which checks Promise.DefaultPromise. Futures of any
 * other type are ignored on write and read as null.
 */
package cinnamon.instrument.scala.future;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import scala.concurrent.impl.Promise;

public abstract class ScalaFutureMetadata {

  public final static ScalaFutureMetadata DEFAULT = select();

  private static ScalaFutureMetadata select() {
    String scalaVersion = null;
    ScalaFutureMetadata result = null;

    // Uses the thread context class loader. If the resource is missing, the empty Properties
    // yields a null version and so ForPromise. An IOException also selects ForPromise.
    try (final InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("library.properties")) {
      final Properties properties = new Properties();
      if ( is != null ) {
        properties.load(is);
      }
      scalaVersion = properties.getProperty("version.number");

      if ( scalaVersion == null || scalaVersion.startsWith("2.12.")) {
        result = new ForPromise();
      }
      else {
        result = new ForDefaultPromise();
      }
    } catch (IOException e) {
      // swallow the error and select the permissive
      result = new ForPromise();
    }

    return result;
  }

  /**
   * The base methods delegate to DEFAULT so that subclasses such as MultiScalaFutureMetadata can
   * reach the real slot through super. DEFAULT is always a subclass that overrides all three
   * methods, so the delegation stops there.
   */
  public void attachTo(scala.concurrent.Future<?> future, Object context) {
    ScalaFutureMetadata.DEFAULT.attachTo(future, context);
  }

  public Object extractFrom(scala.concurrent.Future<?> future) {
    return ScalaFutureMetadata.DEFAULT.extractFrom(future);
  }

  public Object removeFrom(scala.concurrent.Future<?> future) {
    return ScalaFutureMetadata.DEFAULT.removeFrom(future);
  }

  private final static class ForPromise extends ScalaFutureMetadata {
    @Override
    public void attachTo(scala.concurrent.Future<?> future, Object ctx) {
      if ( future instanceof  scala.concurrent.impl.Promise ) {
        ((Promise<?>) future).cnmMetadata_$eq(ctx);
      }
    }

    @Override
    public Object extractFrom(scala.concurrent.Future<?> future) {
      if ( future instanceof  scala.concurrent.impl.Promise ) {
        return ((Promise<?>) future).cnmMetadata();
      }
      else {
        return null;
      }
    }

    /**
     * Returns the stored context and resets the slot to null, so a second call returns null.
     */
    @Override
    public Object removeFrom(scala.concurrent.Future<?> future) {
      if ( future instanceof  scala.concurrent.impl.Promise ) {
        final Promise<?> promise = (Promise<?>) future;
        final Object context = promise.cnmMetadata();
        promise.cnmMetadata_$eq(null);
        return context;
      }
      else {
        return null;
      }
    }
  }

  private final static class ForDefaultPromise extends ScalaFutureMetadata {
    @Override
    public void attachTo(scala.concurrent.Future<?> future, Object ctx) {
      if ( future instanceof Promise.DefaultPromise<?> ) {
        ((Promise.DefaultPromise<?>) future).cnmMetadata_$eq(ctx);
      }
    }

    @Override
    public Object extractFrom(scala.concurrent.Future<?> future) {
      if ( future instanceof Promise.DefaultPromise<?> ) {
        return ((Promise.DefaultPromise<?>) future).cnmMetadata();
      }
      else {
        return null;
      }
    }

    @Override
    public Object removeFrom(scala.concurrent.Future<?> future) {
      if ( future instanceof Promise.DefaultPromise<?> ) {
        final Promise.DefaultPromise<?> promise = (Promise.DefaultPromise<?>) future;
        final Object context = promise.cnmMetadata();
        promise.cnmMetadata_$eq(null);
        return context;
      }
      else {
        return null;
      }
    }
  }

}
