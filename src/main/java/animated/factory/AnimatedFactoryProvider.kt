/*
 * Builds one AnimatedFactory by looking up a constructor of AnimatedFactoryV2Impl by its exact
 * parameter types and calling it with the given arguments. The result is cached in the object's
 * state. Once a factory exists, every later call returns it and ignores its own arguments.
 */
package animated.factory

import com.facebook.common.executors.SerialExecutorService
import com.facebook.common.memory.PooledByteBufferFactory
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl
import com.facebook.imagepipeline.animated.factory.AnimatedFactory
import com.facebook.imagepipeline.core.ExecutorSupplier
import java.util.concurrent.ExecutorService

object AnimatedFactoryProvider {

    private var factory: AnimatedFactory? = null
    /**
     * Set to true only after a factory has actually been built, so a build that throws does not
     * lock in a null result.
     */
    private var initialized = false

    // Built reflectively; a failed attempt leaves the factory null and is retried on the next call.
    @JvmStatic
    fun createAnimatedFactory(
        bitmapFactory: PlatformBitmapFactory,
        pooledByteBufferFactory: PooledByteBufferFactory,
        executorSupplier: ExecutorSupplier,
        allowBitmapCache: Boolean,
        enableCache: Boolean,
        maxCacheSize: Int,
        maxFrameCount: Int,
        executor: ExecutorService
    ): AnimatedFactory? {

        if (!initialized) {
            // runCatching swallows every failure, including a missing constructor and a type
            // mismatch, leaving factory as it was.
            runCatching {
                val clazz = AnimatedFactoryV2Impl::class.java
                // The lookup must match the declared parameter list exactly, with primitive
                // boolean and int types. The last slot is SerialExecutorService, so the passed
                // executor must be one, or newInstance throws.
                val constructor = clazz.getConstructor(
                    PlatformBitmapFactory::class.java,
                    PooledByteBufferFactory::class.java,
                    ExecutorSupplier::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    SerialExecutorService::class.java
                )
                factory = constructor.newInstance(
                    bitmapFactory,
                    pooledByteBufferFactory,
                    executorSupplier,
                    allowBitmapCache,
                    enableCache,
                    maxCacheSize,
                    maxFrameCount,
                    executor
                )
            }
            if (factory != null) {
                initialized = true
            }
        }
        return factory
    }
}
