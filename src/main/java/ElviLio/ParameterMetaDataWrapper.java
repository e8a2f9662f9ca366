/*
 * Wraps a JDBC ParameterMetaData object so that every interface call runs inside a CallScope. Each
 * method follows the same pattern: it enters the scope, forwards the call to the delegate
 * unchanged, and closes the scope in a finally block. If the delegate throws, an exception from
 * closing the scope is attached as suppressed to the original, which is then rethrown. If the call
 * succeeds, a close failure propagates to the caller. getImpl and isProxyFor give direct access to
 * the wrapped object without entering a scope.
 */
package ElviLio;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper
  implements ProxyWrapper, ParameterMetaData {

  /**
   * The wrapped metadata object, fixed at construction; every forwarded call goes to it.
   */
  private final ParameterMetaData delegate;

  public ParameterMetaDataWrapper( ParameterMetaData delegate ) {
    this.delegate = delegate;
  }
  
  
  /**
   * Returns the delegate through an unchecked cast, so a wrong target type fails only at the
   * caller's assignment with a ClassCastException.
   */
  @Override
  public <T> T getImpl() {
    return (T) this.delegate;
  }

  /**
   * Tests the wrapped object's type, not this wrapper's type, and does so without entering a call
   * scope.
   */
  @Override
  public boolean isProxyFor( Class<?> isClass ) {
    return isClass.isInstance( this.delegate );
  }
  
  

  @Override
  public int getParameterCount() throws SQLException {
    // The scope is entered before the delegate call, so the delegate always runs inside it; enter
    // may yield null, and the finally block then skips closing.
    CallScope lc  = CallScope.enter();
    // Records whether the delegate failed, so the finally block knows whether a close failure must
    // be suppressed or allowed to propagate.
    Throwable cause = null;
    try {
      return delegate.getParameterCount();
    } catch( Throwable t ) {
      cause = t;
      // Rethrowing the caught Throwable compiles because Java's precise rethrow narrows it to
      // SQLException or unchecked exceptions.
      throw t;
    } finally {
      if( lc != null ) {
        // On the failure path, closing must not replace the delegate's exception, so any close
        // error is only attached to it.
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            // The original exception keeps propagating from the catch block, carrying the close
            // failure as a suppressed exception.
            cause.addSuppressed(x);
          }
        } else {
          // On success, a close failure is thrown in place of the return value.
          lc.close();
        }
      }
    }
  }

  @Override
  public int isNullable( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      // The parameter index is passed through unchecked; the delegate decides how to handle an
      // out-of-range index.
      return delegate.isNullable(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public boolean isSigned( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.isSigned(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public int getPrecision( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.getPrecision(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public int getScale( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.getScale(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public int getParameterType( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      // The result is whatever the delegate returns; the wrapper does not map or validate type
      // codes.
      return delegate.getParameterType(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public String getParameterTypeName( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.getParameterTypeName(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public String getParameterClassName( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.getParameterClassName(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public int getParameterMode( int param ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.getParameterMode(param);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  /**
   * Unwrapping is delegated to the inner object, so the result depends on what that object wraps,
   * not on this wrapper's own type; only isProxyFor and getImpl see the delegate itself.
   */
  @Override
  public <T> T unwrap( Class<T> isClass ) throws SQLException {
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.unwrap(isClass);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }

  @Override
  public boolean isWrapperFor( Class<?> isClass ) throws SQLException {
    // Runs inside a call scope like the other forwarded methods, unlike isProxyFor, which answers
    // without one.
    CallScope lc  = CallScope.enter();
    Throwable cause = null;
    try {
      return delegate.isWrapperFor(isClass);
    } catch( Throwable t ) {
      cause = t;
      throw t;
    } finally {
      if( lc != null ) {
        if( cause != null ) {
          try {
            lc.close();
          } catch( Throwable x ) {
            cause.addSuppressed(x);
          }
        } else {
          lc.close();
        }
      }
    }
  }
  
}
