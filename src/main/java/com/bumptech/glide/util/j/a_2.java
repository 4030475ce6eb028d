/*
 * Builds object pools on the support library's Pools.Pool that call a factory when the pool is
 * empty and run a reset callback before an object goes back. For types implementing f, acquire
 * calls g().b(false) and release calls g().b(true), so each instance carries its in-use state. d
 * and e wrap a SimplePool or SynchronizedPool with a no-op reset; g wraps a SynchronizedPool of
 * ArrayLists cleared on release.
 */
package com.bumptech.glide.util.j;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * pool管理
 */
public final class a_2 {
    /**
     * One shared no-op resetter; c() casts it to any element type, which cannot fail because it
     * never touches its argument.
     */
    private static final g<Object> a = new g<Object>() {
        public void a(Object object) {
        }
    };
    public interface d<T> {
        T a();
    }

  public interface g<T> {
    void a(T object);
  }
  public interface f {
    /**
     * Returns the state verifier that records whether this object has been released to the pool.
     */
    c g();
  }

    private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d<T> factory,
        g<T> resetter) {
        return new e<>(pool, factory, resetter);
    }

    private static <T extends f> Pools.Pool<T> a(
        Pools.Pool<T> pool, d<T> factory) {
        return b(pool, factory, a_2.<T>c());
    }

    /**
     * SimplePool does no locking, so this variant suits a pool used from one thread; e is the
     * locking variant.
     */
    public static <T extends f> Pools.Pool<T> d(int size, d<T> factory) {
        return a(new Pools.SimplePool<T>(size), factory);
    }

    public static <T extends f> Pools.Pool<T> e(int size, d<T> factory) {
        return a(new Pools.SynchronizedPool<T>(size), factory);
    }

    public static <T> Pools.Pool<List<T>> f() {
        return g(20);
    }

    public static <T> Pools.Pool<List<T>> g(int size) {
        return b(new Pools.SynchronizedPool<List<T>>(size), new d<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<T>();
            }
        }, new g<List<T>>() {
            @Override
            public void a(List<T> object) {
                // Clearing on release means every list handed out, reused or new, starts empty.
                object.clear();
            }
        });
    }

    private static <T> g<T> c() {
        return (g<T>) a;
    }


  private static final class e<T> implements Pools.Pool<T> {
     //Pool缓存 ：SimplePool、SynchronizedPool
     private final Pools.Pool<T> c;
     //工厂类 返回实例
     private  final d<T> a;

      private final g<T> b;

      e(Pools.Pool<T> pool, d<T> factory, g<T> resetter) {
          this.c = pool;
          this.a = factory;
          this.b = resetter;
      }

      @Override
      public T acquire() {
            // A null from the inner pool means it holds no free instance, so the factory makes a
            // fresh one.
            T pood = c.acquire();
            if (pood == null) {
                pood = a.a();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    String message = "Created new " + String.valueOf(pood.getClass());
                }
            }
          if (pood instanceof f) {
                //标记当前对象为未回收状态
              ((f) pood).g().b(false);
          }
          return pood;
      }

      @Override
      public boolean release(T instance) {
          if (instance instanceof f) {
              ((f) instance).g().b(true);
          }
          // Reset runs before the object re-enters the pool; the inner pool's answer is returned,
          // false when it is full and the instance is dropped.
          b.a(instance);
          return c.release(instance);
      }
  }

}
