/*
 * Runs one of many small, unrelated deferred actions chosen by kind and fed by payload, returning
 * the action's result from invoke(). The actions include building a service Intent or service
 * arguments, loading APK assets, wrapping system service binders, decoding an image into a
 * drawable, building serialization descriptors, reading or saving state, and resuming a frame
 * awaiter. Every throwable raised inside invoke() is rethrown unchanged through sneakyThrow, so
 * checked exceptions escape without being wrapped or declared.
 */
package dev.garsato.pi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.res.ApkAssets;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.format.Formatter;

import com.android.internal.app.IAppOpsService;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.ClassReference;
import kotlin.math.MathKt;
import kotlinx.coroutines.CancellableContinuation;
import okio.BufferedSource;
import okio.Okio;

/**
 * Single Producer whose invoke() result depends on kind. Each kind casts payload to its own type, so payload
 * must match the kind it was built with.
 */
public final class TaskDispatcher implements Producer {
    /**
     * Selects the branch in invoke(); kinds 0 to 28 have their own cases and any other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * Cast to the type the selected branch expects; a mismatched payload fails with
     * ClassCastException when invoke() runs, not at construction.
     */
    public final Object payload;

    public TaskDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Shortcut for kind 1, which returns the shader of a ShaderBrush; the long argument is
     * ignored, and holder must actually be a ShaderBrush for invoke() to succeed.
     */
    public TaskDispatcher(DrawBrush holder, long unused) {
        this.kind = 1;
        this.payload = holder;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    ServiceLauncher launcher = (ServiceLauncher) this.payload;
                    // An explicit Intent naming RootServerService in the app's own package, so it
                    // can only resolve to that component.
                    Intent intent = new Intent();
                    String packageName = launcher.context.getPackageName();
                    String serviceName = RootServerService.class.getName();
                    intent.setComponent(new ComponentName(packageName, serviceName));
                    return intent;
                case 1:
                    return ((ShaderBrush) ((DrawBrush) this.payload)).shader;
                case 2:
                    ApkSource apkSource = (ApkSource) this.payload;
                    // Loads APK assets from an open file descriptor starting at offset 0, using
                    // the descriptor's toString() as the name and descriptorLength for its size.
                    return ApkAssets.loadFromFd((FileDescriptor) apkSource.source, ((FileDescriptor) apkSource.source).toString(), 0L, ApkReadingKt.descriptorLength((FileDescriptor) apkSource.source), 0, null);
                case 3:
                    // Loads APK assets by the file's absolute path.
                    return ApkAssets.loadFromPath(((File) ((ApkSource) this.payload).source).getAbsolutePath(), 0, null);
                case 4:
                    BinderWrapper appOpsProxy = ((AppOpsServiceDelegate) this.payload).binderProxy;
                    // The interface is built on the binder returned by appOpsProxy.wrap, not on the
                    // raw "appops" service binder.
                    IBinder appOpsBinder = ServiceManager.getService("appops");
                    Intrinsics.checkNotNullExpressionValue(appOpsBinder, "getService(...)");
                    return IAppOpsService.Stub.asInterface((IBinder) appOpsProxy.wrap(appOpsBinder));
                case 5:
                    Object[] elements = (Object[]) this.payload;
                    // Returns an iterator over the payload array's elements in order.
                    return ArrayIteratorKt.iterator(elements);
                case 6:
                    return (ImageRequest) ((AsyncImagePainter) this.payload).request.getValue();
                case 7: {
                    BitmapFactoryDecoder decoder = (BitmapFactoryDecoder) this.payload;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    DecodeOptions decodeOptions = decoder.options;
                    ImageSource source = decoder.source;
                    // Wraps the image source so that read errors are kept in
                    // exceptionSource.exception for the checks after each pass.
                    ExceptionCatchingSource exceptionSource = new ExceptionCatchingSource(source.source());
                    // The bounds and EXIF passes read through peek(), which does not consume
                    // buffered, so the final decode still reads the data from its start.
                    BufferedSource buffered = Okio.buffer(exceptionSource);
                    // First pass decodes bounds only, filling outWidth, outHeight, outMimeType and
                    // outConfig. buffered is read again later by the EXIF pass and the full
                    // decode, each through its own peek.
                    options.inJustDecodeBounds = true;
                    BufferedSource peeked = buffered.peek();
                    BitmapFactory.decodeStream(peeked.inputStream(), null, options);
                    // Read failures are collected in exceptionSource.exception, so it is checked after
                    // each pass and rethrown.
                    Exception boundsException = exceptionSource.exception;
                    if (boundsException != null) {
                        throw boundsException;
                    }
                    // Cleared so that the same options object can drive the real decode.
                    options.inJustDecodeBounds = false;
                    String mimeType = options.outMimeType;
                    ExifOrientationPolicy exifPolicy = decoder.exifOrientationPolicy;
                    ExifData exifData;
                    // Policy ordinal 0 never reads EXIF. Ordinal 1 reads it only for MIME types in
                    // ExifUtils.MIME_TYPES. Ordinal 2 always reads it. Any other ordinal throws.
                    int iOrdinal = exifPolicy.ordinal();
                    resolveExif:
                    {
                        if (iOrdinal != 0) {
                            if (iOrdinal != 1) {
                                if (iOrdinal != 2) {
                                    throw new NoWhenBranchMatchedException();
                                }
                            } else if (mimeType == null || !ExifUtils.MIME_TYPES.contains(mimeType)) {
                                exifData = ExifData.NONE;
                                break resolveExif;
                            }
                            BufferedSource exifSource = buffered.peek();
                            ExifInterface exif = new ExifInterface(new ExifInterfaceInputStream(exifSource.inputStream()));
                            ExifAttribute orientationAttr = exif.getExifAttribute("Orientation");
                            int orientation = 1;
                            if (orientationAttr != null) {
                                try {
                                    orientation = orientationAttr.getIntValue(exif.byteOrder);
                                } catch (NumberFormatException unused) {
                                    // an unreadable value keeps the default orientation
                                }
                            }
                            // Orientations 2, 4, 5 and 7 are the mirrored values of the EXIF
                            // orientation tag; a missing or unreadable tag stays at 1, meaning no
                            // flip.
                            boolean flipped = orientation == 2 || orientation == 7 || orientation == 4 || orientation == 5;
                            ExifAttribute orientationAttr2 = exif.getExifAttribute("Orientation");
                            int orientation2 = 1;
                            if (orientationAttr2 != null) {
                                try {
                                    orientation2 = orientationAttr2.getIntValue(exif.byteOrder);
                                } catch (NumberFormatException unused2) {
                                    // an unreadable value keeps the default orientation
                                }
                            }
                            // Orientations 3 and 4 give 180, 5 and 8 give 270, 6 and 7 give 90,
                            // and 1, 2 or any other value gives 0; for example orientation 7
                            // yields a flipped image rotated 90 degrees.
                            int rotation = orientation2 != 3 ? orientation2 != 4 ? orientation2 != 5 ? orientation2 != 8 ? (orientation2 == 6 || orientation2 == 7) ? 90 : 0 : 270 : 270 : 180 : 180;
                            exifData = new ExifData(rotation, flipped);
                        } else {
                            exifData = ExifData.NONE;
                        }
                    }
                    int degrees = exifData.rotationDegrees;
                    boolean isFlipped = exifData.isFlipped;
                    // Checked again so that a read failure during the EXIF pass is reported before
                    // decoding.
                    Exception exc = exceptionSource.exception;
                    if (exc != null) {
                        throw exc;
                    }
                    options.inMutable = false;
                    ColorSpace colorSpace = decodeOptions.colorSpace;
                    Context context = decodeOptions.context;
                    PixelSize size = decodeOptions.size;
                    if (colorSpace != null) {
                        options.inPreferredColorSpace = colorSpace;
                    }
                    options.inPremultiplied = decodeOptions.premultiplied;
                    Bitmap.Config config = decodeOptions.config;
                    // A flip or rotation later redraws the bitmap onto a new Canvas, so a missing
                    // or HARDWARE config is replaced with ARGB_8888; a 90 degree image asking for
                    // HARDWARE therefore decodes as ARGB_8888.
                    if ((isFlipped || degrees > 0) && (config == null || config == Bitmap.Config.HARDWARE)) {
                        config = Bitmap.Config.ARGB_8888;
                    }
                    // When decodeOptions.allowRgb565 is set, JPEG decodes that would use ARGB_8888 use
                    // RGB_565 instead.
                    Bitmap.Config config2 = decodeOptions.allowRgb565 && config == Bitmap.Config.ARGB_8888 && Intrinsics.areEqual(options.outMimeType, "image/jpeg") ? Bitmap.Config.RGB_565 : config;
                    // If the bounds pass reported RGBA_F16, that config is kept unless HARDWARE
                    // was requested; otherwise the chosen config2 is used.
                    options.inPreferredConfig = (options.outConfig != Bitmap.Config.RGBA_F16 || config2 == Bitmap.Config.HARDWARE) ? config2 : Bitmap.Config.RGBA_F16;
                    ImageSourceMetadata metadata = source.metadata();
                    // For ResourceMetadata with size PixelSize.Original, scaling is by density only, from its density to
                    // the display dpi, with no subsampling.
                    if ((metadata instanceof ResourceMetadata) && Intrinsics.areEqual(size, PixelSize.Original)) {
                        options.inSampleSize = 1;
                        options.inScaled = true;
                        options.inDensity = ((ResourceMetadata) metadata).density;
                        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    } else {
                        // For 90 or 270 degrees the sizes are swapped so they describe the upright
                        // image; outWidth 4000 and outHeight 3000 at 90 degrees give srcWidth 3000
                        // and srcHeight 4000.
                        int srcWidth = options.outWidth;
                        // Unknown or zero bounds skip sampling and scaling and decode at full
                        // size.
                        if (srcWidth <= 0 || options.outHeight <= 0) {
                            options.inSampleSize = 1;
                            options.inScaled = false;
                        } else {
                            if (degrees == 90 || degrees == 270) {
                                srcWidth = options.outHeight;
                            }
                            int srcHeight = degrees == 90 || degrees == 270 ? options.outWidth : options.outHeight;
                            ScaleMode scaleMode = decodeOptions.scale;
                            int dstWidth = Intrinsics.areEqual(size, PixelSize.Original) ? srcWidth : PixelSizeKt.pixelsOf(size.width, scaleMode);
                            int dstHeight = Intrinsics.areEqual(size, PixelSize.Original) ? srcHeight : PixelSizeKt.pixelsOf(size.height, scaleMode);
                            // highestOneBit rounds each integer ratio down to a power of two;
                            // 4000x3000 to a 1000x1000 target gives ratios 4 and 3, so samples 4
                            // and 2, and a target larger than the source gives 0.
                            int widthSample = Integer.highestOneBit(srcWidth / dstWidth);
                            int heightSample = Integer.highestOneBit(srcHeight / dstHeight);
                            int iOrdinal2 = scaleMode.ordinal();
                            int sampleSize;
                            // Scale ordinal 0 takes the smaller sample (2 in the example) and
                            // ordinal 1 the larger (4), so ordinal 0 keeps enough pixels to cover
                            // the target.
                            if (iOrdinal2 != 0) {
                                if (iOrdinal2 != 1) {
                                    throw new NoWhenBranchMatchedException();
                                }
                                sampleSize = Math.max(widthSample, heightSample);
                            } else {
                                sampleSize = Math.min(widthSample, heightSample);
                            }
                            // A ratio below 1 gives a sample of 0, which is raised to 1 so the
                            // image is never upsampled by sampling.
                            if (sampleSize < 1) {
                                sampleSize = 1;
                            }
                            options.inSampleSize = sampleSize;
                            // The remaining scale compares the target with the sampled size; with
                            // sample 2 the example decodes to 2000x1500, so widthScale is 0.5,
                            // heightScale about 0.667, and ordinal 0 takes the max, 0.667.
                            double sample = sampleSize;
                            double widthScale = dstWidth / (srcWidth / sample);
                            double heightScale = dstHeight / (srcHeight / sample);
                            int iOrdinal3 = scaleMode.ordinal();
                            double scale;
                            if (iOrdinal3 != 0) {
                                if (iOrdinal3 != 1) {
                                    throw new NoWhenBranchMatchedException();
                                }
                                scale = Math.min(widthScale, heightScale);
                            } else {
                                scale = Math.max(widthScale, heightScale);
                            }
                            // decodeOptions.allowInexactSize forbids upscaling past the sampled size.
                            if (decodeOptions.allowInexactSize && scale > 1.0d) {
                                scale = 1.0d;
                            }
                            // With the scale exactly 1.0, inScaled is false and the density fields
                            // are left untouched.
                            boolean unscaled = scale == 1.0d;
                            options.inScaled = !unscaled;
                            // The scale becomes a ratio inTargetDensity / inDensity built around
                            // Integer.MAX_VALUE so the large numbers keep it precise; scale 0.667
                            // gives inDensity MAX_VALUE and inTargetDensity round(MAX_VALUE *
                            // 0.667), while a scale above 1 divides MAX_VALUE into inDensity
                            // instead.
                            if (!unscaled) {
                                if (scale > 1.0d) {
                                    options.inDensity = MathKt.roundToInt(Integer.MAX_VALUE / scale);
                                    options.inTargetDensity = Integer.MAX_VALUE;
                                } else {
                                    options.inDensity = Integer.MAX_VALUE;
                                    options.inTargetDensity = MathKt.roundToInt(Integer.MAX_VALUE * scale);
                                }
                            }
                        }
                    }
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(buffered.inputStream(), null, options);
                    } catch (Throwable th) {
                        // On failure the buffered source is closed with the throwable attached
                        // before it is rethrown; on success it is closed just after decoding.
                        CloseableSupport.closeFinally(buffered, th);
                        throw th;
                    }
                    buffered.close();
                    // Read errors are checked before the null bitmap, so a failing source reports
                    // its own exception rather than the generic message below.
                    Exception decodeException = exceptionSource.exception;
                    if (decodeException != null) {
                        throw decodeException;
                    }
                    if (bitmap == null) {
                        throw new IllegalStateException("BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the input source (e.g. network, disk, or memory) as it's not encoded as a valid image format.");
                    }
                    // Tagged with the display density so the drawable reports its size at that
                    // density.
                    bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
                    if (isFlipped || degrees > 0) {
                        // The flip is applied before the rotation, both around the bitmap's
                        // center; mapRect then gives the moved bounds, and any offset is
                        // translated away so the result starts at 0,0.
                        Matrix matrix = new Matrix();
                        float centerX = bitmap.getWidth() / 2.0f;
                        float centerY = bitmap.getHeight() / 2.0f;
                        if (isFlipped) {
                            matrix.postScale(-1.0f, 1.0f, centerX, centerY);
                        }
                        if (degrees > 0) {
                            matrix.postRotate(degrees, centerX, centerY);
                        }
                        RectF rectF = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
                        matrix.mapRect(rectF);
                        float left = rectF.left;
                        if (left != 0.0f || rectF.top != 0.0f) {
                            matrix.postTranslate(-left, -rectF.top);
                        }
                        // For 90 and 270 degrees the new bitmap swaps width and height; a null
                        // config falls back to ARGB_8888.
                        Bitmap transformed = (degrees == 90 || degrees == 270) ? Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig()) : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
                        new Canvas(transformed).drawBitmap(bitmap, matrix, ExifUtils.PAINT);
                        // The decoded bitmap is recycled once copied, so only transformed may be
                        // used afterwards.
                        bitmap.recycle();
                        bitmap = transformed;
                    }
                    Resources resources = context.getResources();
                    // The second argument is true when the image was subsampled or density-scaled,
                    // so the drawable is not at the source's full size.
                    return new DecodeResult(new BitmapDrawable(resources, bitmap), options.inSampleSize > 1 || options.inScaled);
                }
                case 8:
                    // Resolves the Context from the scope and returns
                    // datastore/user_preferences.pb under the application's files directory; the
                    // file itself is only named here, not created.
                    return new File(((Context) ((KoinScope) this.payload).get(Reflection.kotlinClassOf(Context.class), null)).getApplicationContext().getFilesDir(), "datastore/".concat("user_preferences.pb"));
                case 9:
                    File file = (File) this.payload;
                    // FileStorage.activeFiles is only changed while holding FileStorage.activeFilesLock.
                    synchronized (FileStorage.activeFilesLock) {
                        FileStorage.activeFiles.remove(file.getAbsolutePath());
                    }
                    return Unit.INSTANCE;
                case 10:
                    // Returns the throwable's stack trace as text.
                    return BaseUtilsKt.stackTraceString((Throwable) this.payload);
                case 11:
                    InstallViewModel installViewModel = (InstallViewModel) this.payload;
                    Object[] formatArgs = new Object[1];
                    // Formats the byte count through Formatter.formatFileSize using the
                    // formatter's context, then substitutes it into the R.string.file_size
                    // template.
                    var formatter = installViewModel.formatter;
                    long totalBytes = installViewModel.totalSize.getLongValue();
                    Context appContext = formatter.context;
                    formatArgs[0] = Formatter.formatFileSize(appContext, totalBytes);
                    String sizeText = appContext.getString(R.string.file_size, formatArgs);
                    Intrinsics.checkNotNullExpressionValue(sizeText, "getString(...)");
                    return sizeText;
                case 12:
                    ((a61) this.payload).i.invoke();
                    return Unit.INSTANCE;
                case 13:
                    NavBackStackEntryImpl entry = ((NavBackStackEntry) this.payload).impl;
                    // The handle is only handed out between these checks: saved state must be
                    // attached and the lifecycle must not be DESTROYED.
                    if (!entry.savedStateAttached) {
                        throw new IllegalStateException("You cannot access the NavBackStackEntry's SavedStateHandle until it is added to the NavController's back stack (i.e., the Lifecycle of the NavBackStackEntry reaches the CREATED state).");
                    }
                    if (entry.lifecycle.getCurrentState() == LifecycleState.DESTROYED) {
                        throw new IllegalStateException("You cannot access the NavBackStackEntry's SavedStateHandle after the NavBackStackEntry is destroyed.");
                    }
                    // The provider is built over the entry's store, its lazily obtained default
                    // factory and empty extras.
                    ModelProvider provider = new ModelProvider(entry.entry, (ModelFactory) entry.defaultFactory.getValue(), EmptyExtras.Instance);
                    ClassReference modelClass = Reflection.kotlinClassOf(SavedStateViewModel.class);
                    ModelProvider store = provider;
                    String qualifiedName = modelClass.getQualifiedName();
                    // Local and anonymous classes have no qualified name, so they cannot form the
                    // key and are rejected.
                    if (qualifiedName == null) {
                        throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels".toString());
                    }
                    // The key includes the class's qualified name, so the store keeps one SavedStateViewModel per
                    // class under this key.
                    return ((SavedStateViewModel) store.getViewModel(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + qualifiedName)).handle;
                case 14:
                    return new va1((String) this.payload);
                case 15:
                    return new x50(new Triple(je2.d, je2.e, ((ie2) this.payload).a()));
                case 16:
                    return (mi1) this.payload;
                case 17:
                    BinderWrapper packageProxy = ((PackageManagerDelegate) this.payload).binderProxy;
                    // As with kind 4, the interface is built on the wrapped binder of the
                    // "package" service, not on the raw binder.
                    IBinder packageBinder = ServiceManager.getService("package");
                    Intrinsics.checkNotNullExpressionValue(packageBinder, "getService(...)");
                    return IPackageManager.Stub.asInterface((IBinder) packageProxy.wrap(packageBinder));
                case 18:
                    PolymorphicSerializer polymorphicSerializer = (PolymorphicSerializer) this.payload;
                    // An open polymorphic descriptor with no fixed element descriptors, its
                    // builder lambda made from this serializer, is wrapped with the serializer's
                    // base class as context.
                    return new ContextDescriptor(SerialDescriptorsKt.buildSerialDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN, new SerialDescriptor[0], new SerializationLambdas(20, polymorphicSerializer)), polymorphicSerializer.baseClass);
                case 19:
                    FrameRecomposer recomposer = (FrameRecomposer) this.payload;
                    CancellableContinuation awaiter;
                    // The awaiter is taken and the state checked under recomposer.stateLock. A state at or
                    // below ShuttingDown throws, with recomposer.closeCause as the cause.
                    synchronized (recomposer.stateLock) {
                        awaiter = recomposer.deriveStateLocked();
                        if (((RecomposerState) recomposer.state.getValue()).compareTo(RecomposerState.ShuttingDown) <= 0) {
                            CancellationException cancellation = new CancellationException("Recomposer shutdown; frame clock awaiter will never resume");
                            cancellation.initCause(recomposer.closeCause);
                            throw cancellation;
                        }
                    }
                    // The awaiter is resumed after stateLock is released, so its continuation does
                    // not run while the lock is held.
                    if (awaiter != null) {
                        awaiter.resumeWith(Unit.INSTANCE);
                    }
                    return Unit.INSTANCE;
                case 20:
                    SaveableHolder saveableEntry = (SaveableHolder) this.payload;
                    Saver saver = saveableEntry.saver;
                    Object value = saveableEntry.value;
                    // A null value is rejected before the saver runs.
                    if (value == null) {
                        throw new IllegalArgumentException("Value should be initialized");
                    }
                    return saver.save(saveableEntry, value);
                case 21:
                    SavedStateRegistryController stateRegistry = (SavedStateRegistryController) this.payload;
                    // The registry writes into a fresh empty bundle, and an empty result is
                    // returned as null so nothing is stored.
                    Bundle bundle = BundleKt.bundleOf(new Pair[0]);
                    stateRegistry.savedStateRegistry.performSave(bundle);
                    return bundle.isEmpty() ? null : bundle;
                case 22:
                    return SerializationHelpers.valueOf((ro2) this.payload);
                case 23:
                    SavedStateRegistryOwner owner = (SavedStateRegistryOwner) this.payload;
                    // Registers a Recreator observer on the owner's lifecycle, so it only acts on
                    // later lifecycle events.
                    owner.getLifecycle().addObserver(new Recreator(0, owner));
                    return Unit.INSTANCE;
                case 24:
                    // Returns the payload itself, with no cast.
                    return this.payload;
                case 25:
                    SerialDescriptorImpl descriptor = (SerialDescriptorImpl) this.payload;
                    // The hash combines the descriptor with its type parameter descriptors.
                    return SerializationHelpers.hashCodeImpl(descriptor, descriptor.typeParameterDescriptors);
                case 26:
                    return ((vu0) ((ArrayList) this.payload).get(0)).a.a.b();
                case 27:
                    String shizukuPackageName = ((ServiceLauncher) this.payload).context.getPackageName();
                    String shizukuServiceName = ShizukuServerService.class.getName();
                    // Targets ShizukuServerService in this app's package, with the process name suffix
                    // "shizuku", not as a daemon.
                    UserServiceArgs userServiceArgs = new UserServiceArgs(new ComponentName(shizukuPackageName, shizukuServiceName));
                    userServiceArgs.daemon = false;
                    userServiceArgs.processNameSuffix = "shizuku";
                    return userServiceArgs;
                case 28:
                    ShaderBrushSpan brushSpan = (ShaderBrushSpan) this.payload;
                    // Returns null when the size is unspecified (9205357640488583168L) or empty.
                    // Otherwise returns the brush's shader.
                    return (((Size) brushSpan.size.getValue()).packedValue == 9205357640488583168L || Size.isEmpty(((Size) brushSpan.size.getValue()).packedValue)) ? null : ((ShaderBrush) brushSpan.shaderBrush).shader;
                default:
                    // Kinds outside 0 to 28, negative ones included, land here.
                    return ((n52) this.payload).c;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so the original throwable leaves unchanged and the
            // returned value is never used.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from image decoding) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, is thrown as is.
        throw (T) thrown;
    }
}
