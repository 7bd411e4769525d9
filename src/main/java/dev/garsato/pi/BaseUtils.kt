/*
 * Holds standalone helpers that other parts of the package call directly: reading APK manifests
 * from a descriptor, a stream or a ZIP bundle; turning UI semantics into autofill ViewStructure
 * data; turning text deletions into edit commands; resuming coroutines with thread-context
 * elements; composing surface cards; and smaller list, set, bitmap, focus and lookup routines.
 * readApkInfo chooses readManifestFromFd, readManifestFromStream or readZipManifest depending on
 * how the archive is laid out. updateThreadContext and restoreThreadContext work as a pair that
 * share the NO_THREAD_ELEMENTS marker and the fold operations declared at the top, and
 * resumeCancellableWith calls them around an inline resume. The WithDefaults card functions fill
 * in default colors, elevation and border before calling SurfaceCard or PlainSurfaceCard, and
 * findNextFocus uses findInTree for each subtree search.
 */
package dev.garsato.pi

import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.view.inputmethod.HandwritingGesture
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Enumeration
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import dev.garsato.pi.Intercepts.intercepted
import dev.garsato.pi.Reflection.kotlinClassOf
import dev.garsato.pi.ResultSupport.throwOnFailure
import dev.garsato.pi.ComposableLambdas.composableLambda as rememberComposableLambda

@JvmField
var instance: SharedInstance? = null

/**
 * A single zero-length array that can be shared wherever an empty ResumableTask array is needed.
 */
@JvmField
val emptyContinuations = arrayOf<ResumableTask>()

/**
 * These two prebuilt ComposableBlock values differ only in their numeric key and in the index
 * passed to IndexedFunction.
 */
@JvmField
val unlockedHandle = ComposableBlock(1402728904, false, IndexedFunction(1, 0.toByte()))

@JvmField
val lockedHandle = ComposableBlock(-1115653007, false, IndexedFunction(2, 0.toByte()))

/**
 * Each SymbolMarker here is a distinct object that is compared by identity, the way
 * NO_THREAD_ELEMENTS is checked with === below.
 */
@JvmField
val UNDEFINED = SymbolMarker(2, "UNDEFINED")

@JvmField
val REUSABLE_CLAIMED = SymbolMarker(2, "REUSABLE_CLAIMED")

@JvmField
val COMPLETING_ALREADY = SymbolMarker(2, "COMPLETING_ALREADY")

@JvmField
val COMPLETING_WAITING_CHILDREN = SymbolMarker(2, "COMPLETING_WAITING_CHILDREN")

@JvmField
val COMPLETING_RETRY = SymbolMarker(2, "COMPLETING_RETRY")

@JvmField
val TOO_LATE_TO_CANCEL = SymbolMarker(2, "TOO_LATE_TO_CANCEL")

@JvmField
val SEALED = SymbolMarker(2, "SEALED")

/**
 * EMPTY_NEW and EMPTY_ACTIVE are two shared EmptyJobState instances that differ only in the flag
 * given to the constructor.
 */
@JvmField
val EMPTY_NEW = EmptyJobState(false)

@JvmField
val EMPTY_ACTIVE = EmptyJobState(true)

@JvmField
val EMPTY_NODES = arrayOf<StateNode>()

@JvmField
val EMPTY_STACK_TRACE = arrayOf<StackTraceElement>()

/**
 * updateThreadContext returns this when the context has no thread elements, and
 * restoreThreadContext and resumeCancellableWith check for it by identity so they skip all restore
 * work.
 */
@JvmField
val NO_THREAD_ELEMENTS = SymbolMarker(2, "NO_THREAD_ELEMENTS")

/**
 * These are the operations passed to CoroutineContext.fold: readThreadCount uses countAll starting
 * from 0, restoreThreadContext uses findOne starting from null, and updateThreadContext uses
 * updateState with a ThreadState accumulator.
 */
@JvmField
val countAll = ContextFoldOperation(5)

@JvmField
val findOne = ContextFoldOperation(6)

@JvmField
val updateState = ContextFoldOperation(7)

/**
 * Maps the ordinal of the node's layout state to a flag: ordinals 1 and 3 give true, 0 and 2 give
 * false, and 4 passes the question to the parent. collectChildNodes uses the result to choose
 * between lookahead and regular measurables.
 */
fun isIdleLayout(layoutNode: UiNode): Boolean {
    return when (layoutNode.layoutDelegate.layoutState.ordinal) {
        0 -> false
        1 -> true
        2 -> false
        3 -> true
        // State 4 takes its answer from the parent, so a chain of such nodes is settled by the
        // nearest ancestor in a different state; a node in state 4 with no parent fails the
        // require.
        4 -> {
            val parent = layoutNode.parentNode()
            require(parent != null) { "no parent for idle node" }
            isIdleLayout(parent)
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Returns an immutable one-element list from java.util.Collections; the element may be null.
 */
fun singletonListOf(element: Any?): List<Any?> = java.util.Collections.singletonList(element)

/**
 * Empty input gives the shared emptyList(); any other input gives a list view backed by the vararg
 * array.
 */
fun listOf(vararg elements: Any?): List<Any?> = if (elements.isNotEmpty()) elements.asList() else emptyList()

/**
 * Creates a new AssetManager, loads the APK behind fd as its only assets, opens its binary
 * AndroidManifest.xml, and passes the parser to parseManifest together with a Resources built from
 * the system display metrics and configuration. use closes the ApkSource and the parser even when
 * parsing throws.
 */
@Throws(Exception::class)
fun readManifestFromFd(fd: FileDescriptor) = newAssetManager().run {
    ApkSource(fd).use {
        val apkAssets: ApkAssets = it.apkAssets
        setApkAssets(this, arrayOf(apkAssets))
        val parser: XmlResourceParser = apkAssets.openXml("AndroidManifest.xml")
        val resources = Resources.getSystem()
        parser.use {
            parseManifest(parser, Resources(this, resources.displayMetrics, resources.configuration))
        }
    }
}.takeIf {
    it.versionCode > 0
} ?: throw IllegalArgumentException("VersionCode not set")

/**
 * Follows the same steps as readManifestFromFd, but reads the APK from a stream, such as an entry
 * of an outer archive; the ApkSource wrapping the stream is closed once parsing ends.
 */
@Throws(Exception::class)
fun readManifestFromStream(input: InputStream) = ApkSource(input).use {
    it.apkAssets.run {
        val assetManager: AssetManager = newAssetManager()
        setApkAssets(assetManager, arrayOf(this))
        val parser: XmlResourceParser = this.openXml("AndroidManifest.xml")
        val resources = Resources.getSystem()
        parser.use {
            parseManifest(it, Resources(assetManager, resources.displayMetrics, resources.configuration))
        }
    }
}.takeIf {
    it.versionCode > 0
} ?: throw IllegalArgumentException("VersionCode not set")

/**
 * Opens the descriptor as a ZIP and handles three cases. A root AndroidManifest.xml means a plain
 * APK. A base.apk entry means a base APK plus split APKs. Otherwise the archive must hold exactly
 * one .apk entry. Each case returns ApkArchiveInfo with the base manifest, the entry name (empty
 * for a plain APK), a size and the parsed splits.
 */
@Throws(Exception::class)
fun readApkInfo(fd: FileDescriptor): ApkArchiveInfo {
    val builder = ZipArchiveBuilder()
    builder.useUnicodeExtraFields = true
    val charset: Charset? = ZipArchiveBuilder.DEFAULT_CHARSET
    // The charset falls back to the builder's current default, and only after that is the default
    // overwritten, so these two assignments must stay in this order.
    builder.charset = charset ?: builder.charsetDefault
    builder.charsetDefault = charset
    builder.ignoreLocalFileHeader = true
    builder.channel = FileInputStream(fd).channel
    val archive = builder.build()

    // nameMap groups entries by name, so a name that appears more than once maps to several
    // records, and getFirst below takes the first of them.
    val filesMap: HashMap<String, LinkedList<ZipEntryRecord>> = archive.nameMap
    val entries: LinkedList<ZipEntryRecord> = archive.entries

    return archive.use {
        // For a plain APK the manifest is read again from the same descriptor, and the reported
        // size is the length of the whole descriptor rather than of one entry.
        val manifest = filesMap["AndroidManifest.xml"]?.getFirst()
        if (manifest != null) {
            // A plain APK: the manifest sits at the archive root
            ApkArchiveInfo(readManifestFromFd(fd), "", descriptorLength(fd), emptyList())
        } else {
            val baseApk = filesMap["base.apk"]?.getFirst()
            if (baseApk != null) {
                // The base APK is parsed from a stream over its archive entry, and
                // baseApk.entrySize becomes the size in the result.
                val baseInfo = readManifestFromStream(archive.getInputStream(baseApk))
                val splits = ArrayList<Any?>()
                val enumeration: Enumeration<ZipEntryRecord> = Collections.enumeration(entries)
                while (enumeration.hasMoreElements()) {
                    val entry = enumeration.nextElement()
                    // Every .apk entry other than base.apk counts as a split; entries with other
                    // extensions are ignored.
                    if (entry != baseApk) {
                        if (!entry.name.endsWith(".apk")) continue

                        // Unreadable splits are skipped
                        runCatching {
                            // Splits go through readZipManifest, which walks the nested APK as a
                            // stream and parses only its manifest, so a split is never loaded into
                            // an AssetManager.
                            val split = readZipManifest(archive.getInputStream(entry))
                            splits.add(splitEntryOf(split, entry.name, entry.entrySize))
                        }
                    }
                }
                ApkArchiveInfo(baseInfo, "base.apk", baseApk.entrySize, splits)
            } else {
                // Copies all entries into a list and keeps those ending in .apk. For example, a
                // ZIP holding one.apk and readme.txt yields one file, while two .apk entries or
                // none fail the check below.
                val files = Collections.list(Collections.enumeration(entries))
                    .filter {
                        it.name.endsWith(".apk")
                    }

                if (files.size != 1) throw IllegalArgumentException("Unsupported ZIP")

                val file = files[0]
                val info = readManifestFromStream(archive.getInputStream(file))
                ApkArchiveInfo(info, file.name, file.entrySize, emptyList())
            }
        }
    }
}

@Throws(Exception::class)
fun readZipManifest(input: InputStream) = ZipEntryStream(input).use {
    while (true) {
        val entry = it.nextRecord() ?: throw FileNotFoundException("AndroidManifest.xml not found")
        if (entry.name == "AndroidManifest.xml") break
    }
    parseBinaryXml(it.readBytes()).use { parser ->
        parseSplitManifest(parser)
    }
}.takeIf {
    it.versionCode > 0
} ?: throw IllegalArgumentException("VersionCode not set")

/**
 * Returns a new mutable ArrayList on every call; non-empty input is copied from the vararg array.
 */
fun arrayListOf(vararg elements: Any?): ArrayList<Any?> = if (elements.isEmpty()) ArrayList() else ArrayList(elements.asList())

/**
 * Normalizes by size: 0 gives the shared emptyList(), 1 gives a new singleton list of the element,
 * and two or more return this same list, not a copy.
 */
fun List<Any?>.simplify(): List<Any?> {
    return when (size) {
        0 -> emptyList()
        1 -> singletonListOf(get(0))
        else -> this
    }
}

/**
 * range packs the start index in the high 32 bits and the end index in the low 32 bits. When
 * adjustWhitespace is set, whitespace next to punctuation or a separator is pulled into the range.
 * The function then submits one batch that puts a collapsed cursor at the range end and deletes
 * the range's length of text before it.
 */
fun applyDeleteRange(range: Long, text: AnnotatedText, adjustWhitespace: Boolean, sink: EditCommandSink) {
    var deleteRange = range
    if (adjustWhitespace) {
        // Widen the range over whitespace that borders punctuation
        var start = (range shr 32).toInt()
        var end = (range and 0xffffffffL).toInt()
        // A missing neighbour at either edge of the text is read as code point 10, the line feed,
        // so the checks see a line break beyond the text.
        var before = if (start > 0) Character.codePointBefore(text, start) else 10
        var after = 10
        if (end < text.text.length) {
            after = Character.codePointAt(text, end)
        }
        // Example: in "foo bar." deleting "bar" at [4,7), the code point before is a space and the
        // one after is '.', so start walks back over the space to 3. The range becomes [3,7) and
        // the text becomes "foo.".
        if (isWhitespaceCodePoint(before) && (isPunctuationCodePoint(after) || isSeparatorCodePoint(after))) {
            do {
                start -= Character.charCount(before)
                // Stopping at the text start means codePointBefore is never called with index 0.
                if (start == 0) break
                before = Character.codePointBefore(text, start)
            } while (isWhitespaceCodePoint(before))
            deleteRange = textRange(start, end)
        } else if (isWhitespaceCodePoint(after) && (isPunctuationCodePoint(before) || isSeparatorCodePoint(before))) {
            while (true) {
                end += Character.charCount(after)
                if (end != text.text.length) {
                    after = Character.codePointAt(text, end)
                    if (isWhitespaceCodePoint(after)) continue
                }
                deleteRange = textRange(start, end)
                break
            }
        }
    }
    // DeleteSurroundingCommand gets the range length as its count before this cursor and 0 as its
    // count after.
    val cursor = (deleteRange and 0xffffffffL).toInt()
    val commands = arrayOf<EditCommand>(
        SetSelectionCommand(cursor, cursor),
        DeleteSurroundingCommand(rangeLength(deleteRange), 0)
    )
    sink.submit(EditCommandBatch(commands))
}

/**
 * Fills an autofill ViewStructure for one UI node in several passes. It first reads the node's own
 * semantics, then merges descendant semantics when the node merges them, then reads Disabled and
 * Text from the merged set. After that it sets ids, autofill type and hints, runs the session
 * callbacks, and finishes with checkable state, sensitivity, visibility, text and class name.
 * Later class names replace earlier ones: TextView for text, then a role class for a leaf, then
 * EditText for an editable node.
 */
@Suppress("UNCHECKED_CAST")
fun populateViewStructure(
    structure: ViewStructure,
    layoutNode: UiNode,
    id: AutofillId,
    packageName: String,
    session: AutofillSession
) {
    // Starts at 1, which is View.AUTOFILL_TYPE_TEXT, and keeps that value only when the node has a
    // content data type or a SetText action.
    var autofillType: Int? = 1
    var contentDataType: ContentDataKind? = null
    var isEditable = false
    var toggleState: ToggleMark? = null
    var contentType: ContentKind? = null
    var selected: Boolean? = null
    var role: NodeRole? = null
    var isPassword = false
    var maxTextLength: Int? = null
    var editableText: AnnotatedText? = null

    val props = layoutNode.semanticsConfiguration()?.props
    if (props != null) {
        val keys = props.keys
        val values = props.values
        val metadata = props.metadata
        // metadata holds control words, each Long packing eight one-byte slot markers; words 0
        // through lastIndex, the next-to-last index, are scanned.
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            // Walks the occupied slots of the property table
            var i = 0
            while (true) {
                var slot = metadata[i]
                // The masked value equals the constant only when every byte of the word has its
                // high bit set and its lowest bit clear. Any occupied byte has a clear high bit,
                // so a word containing one is always scanned.
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    // This gives 8 for each word before lastIndex and 7 for the word at lastIndex:
                    // there i - lastIndex is 0, its inverse is -1, and the unsigned shift gives 1.
                    val groupSize = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until groupSize) {
                        // A byte below 128 marks an occupied slot, whose key and value sit at
                        // index i * 8 + j; for example, byte 3 of word 2 is entry 19.
                        if ((slot and 0xffL) < 128L) {
                            val index = (i shl 3) + j
                            val key = keys[index] as SemanticsKey?
                            val value = values[index]
                            if (key == SemanticsKeys.ContentDataType) {
                                contentDataType = value as ContentDataKind
                            } else if (key == SemanticsKeys.ContentDescription) {
                                val description = (value as List<String>).firstOrNull()
                                if (description != null) {
                                    structure.setContentDescription(description)
                                }
                            } else if (key == SemanticsKeys.ContentType) {
                                contentType = value as ContentKind
                            } else if (key == SemanticsKeys.EditableText) {
                                editableText = value as AnnotatedText
                            } else if (key == SemanticsKeys.Focused) {
                                structure.setFocused(value as Boolean)
                            } else if (key == SemanticsKeys.MaxTextLength) {
                                maxTextLength = value as Int
                            } else if (key == SemanticsKeys.Password) {
                                // Only the presence of this key matters; its stored value is not
                                // read.
                                isPassword = true
                            } else if (key == SemanticsKeys.Role) {
                                role = value as NodeRole
                            } else if (key == SemanticsKeys.Selected) {
                                selected = value as Boolean
                            } else if (key == SemanticsKeys.ToggleableState) {
                                toggleState = value as ToggleMark
                            } else if (key == SemanticsActionKeys.OnClick) {
                                structure.setClickable(true)
                            } else if (key == SemanticsActionKeys.OnLongClick) {
                                structure.setLongClickable(true)
                            } else if (key == SemanticsActionKeys.RequestFocus) {
                                structure.setFocusable(true)
                            } else if (key == SemanticsActionKeys.SetText) {
                                isEditable = true
                            }
                        }
                        // Moves the next slot's marker into the low byte.
                        slot = slot shr 8
                    }
                    // A short group only happens at lastIndex, so this ends the scan after the
                    // final word.
                    if (groupSize != 8) break
                }
                if (i == lastIndex) break
                i++
            }
        }
    }

    // Collect the semantics of merged descendants
    var mergedConfig = layoutNode.semanticsConfiguration()
    // Descendants are merged only when this node merges them and does not clear them. The
    // configuration is copied first so mergeChild leaves the node's own configuration unchanged.
    if (mergedConfig != null && mergedConfig.isMergingDescendants && !mergedConfig.isClearing) {
        mergedConfig = mergedConfig.copy()
        val stack = ArrayList<Any?>(layoutNode.childNodes().vector.size)
        stack.addAll(layoutNode.childNodes())
        while (stack.isNotEmpty()) {
            // Depth-first walk with an explicit stack; the most recently pushed child is taken
            // first.
            val child = stack.removeAt(stack.size - 1) as UiNode
            val childConfig = child.semanticsConfiguration()
            // A child with no semantics, or one that merges its own descendants, adds nothing and
            // its subtree is not visited. A clearing child is merged, but its children are not
            // pushed.
            if (childConfig != null && !childConfig.isMergingDescendants) {
                mergedConfig.mergeChild(childConfig)
                if (!childConfig.isClearing) {
                    stack.addAll(child.childNodes())
                }
            }
        }
    }

    var textList: List<AnnotatedText>? = null
    // Without merging, mergedConfig is the node's own configuration, so this pass reads the same
    // properties as the first pass.
    val mergedProps = mergedConfig?.props
    if (mergedProps != null) {
        val keys = mergedProps.keys
        val values = mergedProps.values
        val metadata = mergedProps.metadata
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                var slot = metadata[i]
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val groupSize = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until groupSize) {
                        if ((slot and 0xffL) < 128L) {
                            val index = (i shl 3) + j
                            val key = keys[index] as SemanticsKey?
                            val value = values[index]
                            if (key == SemanticsKeys.Disabled) {
                                structure.setEnabled(false)
                            } else if (key == SemanticsKeys.Text) {
                                textList = value as List<AnnotatedText>
                            }
                        }
                        slot = slot shr 8
                    }
                    if (groupSize != 8) break
                }
                if (i == lastIndex) break
                i++
            }
        }
    }

    var semanticsId: Int? = layoutNode.semanticsId
    // A root node gets view id -1 instead of its semantics id.
    if (layoutNode.parentNode() == null) {
        semanticsId = null
    }
    val viewId = semanticsId ?: -1
    structure.setAutofillId(id, viewId)
    structure.setId(viewId, packageName, null, null)

    // With no content data type and no SetText, the type becomes 2 (View.AUTOFILL_TYPE_TOGGLE) for
    // a toggleable node and is otherwise left unset.
    if (contentDataType == null && !isEditable) {
        autofillType = if (toggleState != null) 2 else null
    }
    if (autofillType != null) {
        structure.setAutofillType(autofillType)
    }

    if (contentType != null) {
        val hints = autofillHintsOf(contentType)
        if (hints != null) {
            structure.setAutofillHints(hints)
        }
    }

    // The session callbacks run for this semantics id with the structure wrapped in
    // StructureCallback. This happens after id, type and hints are set but before checkable state,
    // sensitivity, visibility, text and class name are written.
    session.callbacks.invokeFor(layoutNode.semanticsId, StructureCallback(1, structure))

    if (selected != null) {
        structure.setSelected(selected)
    }
    // A toggle state takes precedence over Selected, and the node is checked only when the state
    // is On. Otherwise Selected makes the node checkable unless its role value is 4.
    if (toggleState != null) {
        structure.setCheckable(true)
        structure.setChecked(toggleState == ToggleMark.On)
    } else if (selected != null && (role == null || role.value != 4)) {
        structure.setCheckable(true)
        structure.setChecked(selected)
    }

    // The password check compares contentType's hints with the first hint of the Password content
    // kind; the !! requires that kind to map to hints.
    val passwordHint = autofillHintsOf(ContentKinds.Password)!!.first()
    val hasPasswordHint = contentType != null && autofillHintsOf(contentType)?.contains(passwordHint) == true
    val isSensitive = isPassword || hasPasswordHint
    if (isSensitive) {
        structure.setDataIsSensitive(true)
    }

    // The node is visible unless its outer coordinator reports itself as transparent.
    structure.setVisibility(
        if (!layoutNode.nodeChain.outerCoordinator.isTransparent()) View.VISIBLE else View.INVISIBLE
    )

    if (textList != null) {
        // Each text entry is followed by a line feed, so ["a", "b"] becomes "a\nb\n".
        var text = ""
        for (index in 0 until textList.size) {
            text = text + textList[index].text + '\n'
        }
        structure.setText(text)
        structure.setClassName("android.widget.TextView")
    }

    // Only a leaf with a role gets a class name from that role, and it replaces TextView if
    // TextView was set above.
    if (layoutNode.childNodes().isEmpty() && role != null) {
        val className = classNameForRole(role.value)
        if (className != null) {
            structure.setClassName(className)
        }
    }

    // An editable node is reported as EditText whatever was set before, and its current text
    // becomes the autofill value.
    if (isEditable) {
        structure.setClassName("android.widget.EditText")
        if (maxTextLength != null) {
            structure.setMaxTextLength(maxTextLength)
        }
        if (editableText != null) {
            structure.setAutofillValue(AutofillValue.forText(editableText.text))
        }
        if (isSensitive) {
            // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
            structure.setInputType(129)
        }
    }
}

/**
 * Looks the key up in the persistent map and falls back to the key's default holder when it is
 * absent; that holder then reads its value with the whole map available.
 */
fun readCompositionLocal(map: LocalMap, key: LocalKey): Any? {
    val locals = map as PersistentLocals
    val value = locals.get(key)
    return ((value ?: key.defaultHolder()) as LocalValueHolder).readValue(locals)
}

/**
 * Undoes updateThreadContext using the state that call returned. NO_THREAD_ELEMENTS means there is
 * nothing to undo. A ThreadState holds each element with its old value. Any other state is the old
 * value of a single element, which is found again by folding the context with findOne.
 */
fun restoreThreadContext(
    currentThreadContext: CoroutineContext,
    oldState: Any?
) {
    if (oldState !== NO_THREAD_ELEMENTS) {
        if (oldState !is ThreadState) {
            val element = currentThreadContext.fold(null, findOne)
            requireContextElement(element)
            (element as ThreadContextElement<Any?>).restoreThreadContext(currentThreadContext, oldState)
            return
        }
        val elements = oldState.elements
        // The elements are restored in the reverse order of their update.
        for (index in elements.size - 1 downTo 0) {
            (elements[index] as ThreadContextElement<Any?>).restoreThreadContext(currentThreadContext, oldState.values[index])
        }
    }
}

/**
 * For a DispatchedTask, the result is either handed to the dispatcher or run inline on this thread
 * inside an event loop, with cancellation checked and thread-context elements installed. Any other
 * task is resumed directly.
 */
fun resumeCancellableWith(continuation: ResumableTask, result: Any?) {
    if (continuation is DispatchedTask) {
        val dispatcher = continuation.dispatcher
        val delegate = continuation.delegate
        val exception = failureOf(result)
        // A failed result is stored wrapped in ExceptionResult, a successful one as is.
        val state = if (exception == null) result else ExceptionResult(exception, false)
        // When the dispatcher needs to dispatch, the state and resume mode 1 are stored on the
        // task and the dispatcher runs it later.
        if (safeIsDispatchNeeded(dispatcher, delegate.context())) {
            continuation.state = state
            continuation.resumeMode = 1
            safeDispatch(dispatcher, delegate.context(), continuation)
            return
        }
        val eventLoop = currentLoop()
        // 4294967296 is 2^32. A use count at or above it makes the task queue on the loop instead
        // of running nested; the processUnconfinedEvent loop of the call that entered first drains
        // it.
        if (eventLoop.useCount >= 4294967296L) {
            // Already running inside the unconfined loop: queue the task
            continuation.state = state
            continuation.resumeMode = 1
            eventLoop.dispatchUnconfined(continuation)
        } else {
            // Otherwise the task runs inline, with the loop's use count raised for the duration
            // and lowered in finally even if the run fails.
            eventLoop.incrementUseCount(true)
            try {
                val job = delegate.context().get(ContextKeys.Job) as Job?
                if (job != null && !job.isActive()) {
                    continuation.resumeWith(createFailure(job.cancellationCause()))
                } else {
                    val countOrElement = continuation.countOrElement
                    val context = delegate.context()
                    // Thread-context elements are installed before the delegate runs. The
                    // completion from updateUndispatchedCompletion, if there is one, decides in
                    // finally whether the old context is restored here.
                    val oldValue = updateThreadContext(context, countOrElement)
                    val completion = if (oldValue !== NO_THREAD_ELEMENTS) {
                        updateUndispatchedCompletion(delegate, context, oldValue)
                    } else {
                        null
                    }
                    try {
                        delegate.resumeWith(result)
                    } finally {
                        if (completion == null || completion.clearThreadContext()) {
                            restoreThreadContext(context, oldValue)
                        }
                    }
                }
                // Runs any tasks queued on the loop during the resume until none remain.
                while (eventLoop.processUnconfinedEvent()) {
                }
            } catch (e: Throwable) {
                // Any throwable from the inline run goes to the task's handleFatalException
                // instead of to the caller.
                continuation.handleFatalException(e)
            } finally {
                eventLoop.decrementUseCount(true)
            }
        }
        return
    }
    continuation.resumeWith(result)
}

/**
 * Any throwable from the dispatcher is rethrown wrapped in DispatchFailureException, together with
 * the dispatcher and the context.
 */
fun safeDispatch(dispatcher: CoroutineDispatcher, context: CoroutineContext, runnable: Runnable) {
    try {
        dispatcher.dispatch(context, runnable)
    } catch (e: Throwable) {
        throw DispatchFailureException(e, dispatcher, context)
    }
}

/**
 * Wraps failures the same way as safeDispatch, here for the isDispatchNeeded query.
 */
fun safeIsDispatchNeeded(dispatcher: CoroutineDispatcher, context: CoroutineContext): Boolean {
    try {
        return dispatcher.isDispatchNeeded(context)
    } catch (e: Throwable) {
        throw DispatchFailureException(e, dispatcher, context)
    }
}

/**
 * Turns a throwable's full printStackTrace output, causes included, into a string; the flush makes
 * sure all the text has reached the StringWriter before it is read.
 */
fun stackTraceString(e: Throwable): String {
    val writer = StringWriter()
    val printWriter = PrintWriter(writer)
    e.printStackTrace(printWriter)
    printWriter.flush()
    return writer.toString()
}

/**
 * Folds the context with countAll starting from 0. updateThreadContext reads the result as
 * follows: 0 means no thread elements, any other Int is the number of elements, and a non-Int
 * value is a single element.
 */
fun readThreadCount(
    currentThreadContext: CoroutineContext
): Any = currentThreadContext.fold(0, countAll)!!

/**
 * Always throws; it never returns normally.
 */
fun throwIndexOverflow() {
    throw ArithmeticException("Index overflow has happened.")
}

/**
 * packedValue holds two float bit patterns, with the x radius in the high 32 bits and the y radius
 * in the low 32. Equal radii print the circular form with one value; otherwise the elliptical form
 * prints both.
 */
fun cornerRadiusToString(packedValue: Long): String {
    val xRadius = Float.fromBits((packedValue shr 32).toInt())
    val yRadius = Float.fromBits((packedValue and 0xffffffffL).toInt())
    return if (xRadius == yRadius) {
        "CornerRadius.circular(${xRadius.toStringAsFixed()})"
    } else {
        "CornerRadius.elliptical(${xRadius.toStringAsFixed()}, " +
                "${yRadius.toStringAsFixed()})"
    }
}

/**
 * Returns the wrapped target when self is a ProxyWrapper with a non-null target; anything else,
 * including null, is returned unchanged.
 */
fun unwrapProxy(self: Any?): Any? {
    return (self as? ProxyWrapper)?.target ?: self
}

/**
 * Builds a new map only from the values in current. A key is written when its value may override
 * or when previous does not contain it, and updatedHolder builds its holder from the value and the
 * holder already in changed (null when there is none). Keys missing from current never appear in
 * the result.
 */
fun mergeCompositionLocals(
    current: Array<out ProvidedLocal>,
    previous: LocalMap,
    changed: LocalMap
): PersistentLocals {
    val result = PersistentLocalsBuilder(PersistentLocals.Empty)

    for (providerValue in current) {
        val key = providerValue.key
        if (providerValue.canOverride || !(previous as PersistentLocals).containsKey(key)) {
            result.put(
                key,
                key.updatedHolder(providerValue, (changed as PersistentLocals).get(key) as LocalValueHolder?)
            )
        }
    }

    return result.build()
}

/**
 * Installs the context's thread elements and returns what restoreThreadContext needs to undo them.
 * A null countOrElement is computed with readThreadCount; for example, a context with two elements
 * gives 2 and a two-slot ThreadState filled by folding with updateState.
 */
fun updateThreadContext(
    context: CoroutineContext,
    countOrElement: Any?
): Any? {
    var count = countOrElement
    if (count == null) {
        count = readThreadCount(context)
    }
    if (count === 0) {
        return NO_THREAD_ELEMENTS
    }
    if (count !is Int) {
        requireContextElement(count)
        // A single element is updated alone; its old value is the state.
        return (count as ThreadContextElement<Any?>).updateThreadContext(context)
    }
    return context.fold(ThreadState(count, context), updateState)
}

fun createStrokeWithBrush(width: Float, color: Long): StrokeBorder = StrokeBorder(width, SolidColorBrush(color))

/**
 * Builds a dirty mask with three bits per parameter, starting at bit 1. When the caller's changed
 * bits leave a slot at 0, the composer compares the argument: the first parameter gets 4 when it
 * differs and 2 when it matches, and each later parameter uses values shifted three bits further,
 * such as 32 and 16 for modifier. The body then either runs ClickableSurface or skips, and a
 * restarter holding the original arguments is registered.
 */
fun SurfaceCard(
    onClick: ClickHandler,
    modifier: UiModifier,
    enabled: Boolean,
    shape: SurfaceShape,
    colors: SurfaceColors,
    elevation: SurfaceElevation,
    border: StrokeBorder,
    content: ComposableBlock,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(2136075085)
    var dirty = if ((changed and 6) == 0) {
        (if (composer.changedInstance(onClick)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changedFlag(enabled)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changed(shape)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.changed(colors)) 16384 else 8192)
    }
    if ((0x30000 and changed) == 0) {
        dirty = dirty or (if (composer.changed(elevation)) 131072 else 65536)
    }
    if ((0x180000 and changed) == 0) {
        dirty = dirty or (if (composer.changed(border)) 1048576 else 524288)
    }
    if ((0xc00000 and changed) == 0) {
        // The eighth slot is filled by comparing null.
        dirty = dirty or (if (composer.changed(null)) 8388608 else 4194304)
    }
    if ((0x6000000 and changed) == 0) {
        dirty = dirty or (if (composer.changedInstance(content)) 67108864 else 33554432)
    }
    // 38347922 is 0x2492492. The body is skipped only when bit 0 is clear and all nine slots carry
    // the 'same' bit selected by the mask 0x2492493; one changed argument is enough to run it.
    if (composer.shouldExecute(dirty and 1, (0x2492493 and dirty) != 38347922)) {
        composer.startDefaults()
        // When bit 0 of changed is set and the defaults are still valid, the rest of the defaults
        // group is skipped; the body below still runs.
        if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
            composer.skipToGroupEnd()
        }
        composer.endDefaults()
        composer.startReplaceGroup(1577885006)
        // The interaction source is created once and stored in the composer, so later
        // recompositions reuse the same MutableInteractions.
        var remembered = composer.rememberedValue()
        if (remembered === ComposerSentinel.Empty) {
            remembered = MutableInteractions()
            composer.updateRememberedValue(remembered)
        }
        val interactions = remembered as MutableInteractions
        composer.endReplaceGroup(false)
        // enabled chooses between normal and disabled container and content colors. The shadow
        // elevation is read with enabled and the shared interactions, and the dirty bits are
        // repacked into the slot positions that ClickableSurface and shadowElevation read.
        ClickableSurface(
            onClick,
            modifier,
            enabled,
            shape,
            if (enabled) colors.containerColor else colors.disabledContainerColor,
            if (enabled) colors.contentColor else colors.disabledContentColor,
            0.0f,
            (elevation.shadowElevation(
                enabled,
                interactions,
                composer,
                ((dirty shr 6) and 0xe) or ((dirty shr 9) and 0x380)
            ).value as DpValue).value,
            border,
            interactions,
            rememberComposableLambda(-1347531112, ContentWrapper(content, 1), composer),
            composer,
            (dirty and 0x1ffe) or ((dirty shl 6) and 0xe000000),
            64
        )
    } else {
        composer.skipToGroupEnd()
    }
    // When the group can restart, it gets a restarter holding the same arguments and the caller's
    // original changed bits, so a later recomposition calls this function again.
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = SurfaceCardRestarter(
            onClick, modifier, enabled, shape, colors, elevation, border, content, changed
        )
    }
}

/**
 * A non-clickable variant with six dirty slots. It always uses the container colors and the
 * enabled elevation, with no interaction source.
 */
fun PlainSurfaceCard(
    modifier: UiModifier,
    shape: SurfaceShape,
    colors: SurfaceColors,
    elevation: SurfaceElevation,
    border: StrokeBorder,
    content: ComposableBlock,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1359693790)
    var dirty = if ((changed and 6) == 0) {
        (if (composer.changed(modifier)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(shape)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changed(colors)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changed(elevation)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.changed(border)) 16384 else 8192)
    }
    if ((0x30000 and changed) == 0) {
        dirty = dirty or (if (composer.changedInstance(content)) 131072 else 65536)
    }
    // 74898 is 0x12492: the 'same' bit in all six slots with bit 0 clear, which is the only case
    // that skips the body.
    if (composer.shouldExecute(dirty and 1, (0x12493 and dirty) != 74898)) {
        composer.startDefaults()
        if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
            composer.skipToGroupEnd()
        }
        composer.endDefaults()
        StaticSurface(
            modifier,
            shape,
            colors.containerColor,
            colors.contentColor,
            0.0f,
            (elevation.shadowElevation(
                true,
                null,
                composer,
                ((dirty shr 3) and 0x380) or 0x36
            ).value as DpValue).value,
            border,
            rememberComposableLambda(-97109725, ContentWrapper(content, 0), composer),
            composer,
            (dirty and 0xe) or 0xc00000 or (dirty and 0x70) or ((dirty shl 6) and 0x380000),
            16
        )
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = PlainSurfaceCardRestarter(modifier, shape, colors, elevation, border, content, changed)
    }
}

/**
 * Fills defaults before calling SurfaceCard and compares only onClick, enabled and shape; the
 * other slots are filled with constant bits. On a first run, or when the defaults are invalid, the
 * modifier, colors, elevation and border are replaced: colors come from the palette, elevation
 * from tokens, and the border from outlineBorder.
 */
fun SurfaceCardWithDefaults(
    onClick: ClickHandler,
    modifier: UiModifier,
    enabled: Boolean,
    shape: SurfaceShape,
    colors: SurfaceColors,
    elevation: SurfaceElevation,
    border: StrokeBorder,
    content: ComposableBlock,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1401605899)
    val dirty = changed or
            (if (composer.changedInstance(onClick)) 4 else 2) or
            0x30 or
            (if (composer.changedFlag(enabled)) 256 else 128) or
            (if (composer.changed(shape)) 2048 else 1024) or
            0xc92000
    val actualModifier: UiModifier
    val actualBorder: StrokeBorder
    val actualElevation: SurfaceElevation
    val actualColors: SurfaceColors
    if (composer.shouldExecute(dirty and 1, (0x2492493 and dirty) != 38347922)) {
        composer.startDefaults()
        val defaultsDirty: Int
        if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
            composer.skipToGroupEnd()
            actualColors = colors
            actualElevation = elevation
            actualBorder = border
            // Clearing bits 13 to 21 resets the colors, elevation and border slots to 0, so
            // SurfaceCard compares those values itself.
            defaultsDirty = dirty and 0x3fe000.inv()
            actualModifier = modifier
        } else {
            val palette = composer.consume(Palettes.LocalPalette) as ColorPalette
            var surfaceColors = palette.cachedSurfaceColors
            // Surface colors are computed once per palette and cached on it; the disabled content
            // color is the content color at alpha 0.38.
            if (surfaceColors == null) {
                val token = SurfaceTokens.ContainerColor
                surfaceColors = SurfaceColors(
                    colorFor(palette, token),
                    contentColorFor(palette, colorFor(palette, token)),
                    colorFor(palette, token),
                    withAlpha(0.38f, contentColorFor(palette, colorFor(palette, token)))
                )
                palette.cachedSurfaceColors = surfaceColors
            }
            actualColors = surfaceColors
            val baseElevation = SurfaceTokens.ContainerElevation
            val draggedElevation = SurfaceTokens.DraggedElevation
            val disabledElevation = SurfaceTokens.DisabledElevation
            actualElevation = SurfaceElevation(
                baseElevation, baseElevation, baseElevation, baseElevation, draggedElevation, disabledElevation
            )
            actualBorder = outlineBorder(enabled, composer, 0)
            defaultsDirty = dirty and 0x3fe000.inv()
            actualModifier = BaseModifier.Instance
        }
        composer.endDefaults()
        // 0xffffffe clears bit 0 and every bit from 28 up before the mask is passed on.
        SurfaceCard(
            onClick, actualModifier, enabled, shape, actualColors, actualElevation, actualBorder, content,
            composer, 0xffffffe and defaultsDirty
        )
    } else {
        composer.skipToGroupEnd()
        // When skipped, the caller's own values are kept for the restarter.
        actualModifier = modifier
        actualColors = colors
        actualElevation = elevation
        actualBorder = border
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = SurfaceCardDefaultsRestarter(
            onClick, actualModifier, enabled, shape, actualColors, actualElevation, actualBorder, content, changed
        )
    }
}

/**
 * Works like SurfaceCardWithDefaults, but for PlainSurfaceCard: only shape is compared, and the
 * same default colors and elevation are used, with a border from outlineBorder(false, composer,
 * 1).
 */
fun PlainSurfaceCardWithDefaults(
    modifier: UiModifier,
    shape: SurfaceShape,
    colors: SurfaceColors,
    elevation: SurfaceElevation,
    border: StrokeBorder,
    content: ComposableBlock,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-1945643296)
    // 6 sets both bits of the modifier slot, and 0x2480 sets the 'same' bits of the colors,
    // elevation and border slots (bits 7, 10 and 13).
    val dirty = changed or 6 or (if (composer.changed(shape)) 32 else 16) or 0x2480
    val actualElevation: SurfaceElevation
    val actualBorder: StrokeBorder
    val actualColors: SurfaceColors
    val actualModifier: UiModifier
    if (composer.shouldExecute(dirty and 1, (0x12493 and dirty) != 74898)) {
        composer.startDefaults()
        val defaultsDirty: Int
        if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
            composer.skipToGroupEnd()
            actualColors = colors
            actualElevation = elevation
            actualBorder = border
            // Clearing bits 7 to 15 resets the colors, elevation and border slots so that
            // PlainSurfaceCard compares them.
            defaultsDirty = dirty and 0xff80.inv()
            actualModifier = modifier
        } else {
            val palette = composer.consume(Palettes.LocalPalette) as ColorPalette
            var surfaceColors = palette.cachedSurfaceColors
            if (surfaceColors == null) {
                val token = SurfaceTokens.ContainerColor
                surfaceColors = SurfaceColors(
                    colorFor(palette, token),
                    contentColorFor(palette, colorFor(palette, token)),
                    colorFor(palette, token),
                    withAlpha(0.38f, contentColorFor(palette, colorFor(palette, token)))
                )
                palette.cachedSurfaceColors = surfaceColors
            }
            actualColors = surfaceColors
            val baseElevation = SurfaceTokens.ContainerElevation
            val draggedElevation = SurfaceTokens.DraggedElevation
            val disabledElevation = SurfaceTokens.DisabledElevation
            actualElevation = SurfaceElevation(
                baseElevation, baseElevation, baseElevation, baseElevation, draggedElevation, disabledElevation
            )
            actualBorder = outlineBorder(false, composer, 1)
            defaultsDirty = dirty and 0xff80.inv()
            actualModifier = BaseModifier.Instance
        }
        composer.endDefaults()
        PlainSurfaceCard(
            actualModifier, shape, actualColors, actualElevation, actualBorder, content,
            composer, 0x7fffe and defaultsDirty
        )
    } else {
        composer.skipToGroupEnd()
        actualModifier = modifier
        actualColors = colors
        actualElevation = elevation
        actualBorder = border
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = PlainSurfaceCardDefaultsRestarter(
            actualModifier, shape, actualColors, actualElevation, actualBorder, content, changed
        )
    }
}

/**
 * Binary search over intervals sorted by startIndex for the last one whose start is not greater
 * than value. With starts [0, 5, 10], value 7 checks mid 1 (start 5), moves low to 2, sees 7 < 10
 * and returns 1; value 12 ends with low 2 and returns 2. An empty vector returns 0.
 */
fun findIntervalIndex(value: Int, vector: ItemVector): Int {
    var high = vector.size - 1
    var low = 0
    while (low < high) {
        val mid = (high - low) / 2 + low
        val items = vector.content
        val midValue = (items[mid] as Interval).startIndex
        if (midValue == value) {
            return mid
        }
        if (midValue >= value) {
            high = mid - 1
            continue
        }
        low = mid + 1
        // After low moves past mid, a next interval that starts beyond value makes mid the answer.
        if (value < (items[low] as Interval).startIndex) {
            return mid
        }
    }
    return low
}

/**
 * Direction 1 matches with a ViewPairMatcher built from root and view, and only when the view has
 * an id; direction 2 follows nextFocusForwardId when one is set. Both search outward: first the
 * view's own subtree, then each ancestor's subtree with the branch already searched skipped, until
 * a match is found or root is reached. Other directions, a missing id or a missing forward id
 * return null.
 */
fun findNextFocus(view: View, root: View, direction: Int): View? {
    if (direction != 1) {
        if (direction == 2) {
            val nextFocusForwardId = view.nextFocusForwardId
            if (nextFocusForwardId != -1) {
                val matcher = IdViewMatcher(nextFocusForwardId, 1)
                var current = view
                var skip: View? = null
                while (true) {
                    val found = findInTree(current, matcher, skip)
                    if (found != null || current === root) {
                        return found
                    }
                    val parent: ViewParent? = current.parent
                    // Reaching a parent that is not a View ends the search without a match.
                    if (parent == null || parent !is View) {
                        break
                    }
                    skip = current
                    current = parent
                }
                return null
            }
        }
    } else if (view.id != -1) {
        val matcher = ViewPairMatcher(15, root, view)
        var current = view
        var skip: View? = null
        while (true) {
            val found = findInTree(current, matcher, skip)
            if (found != null || current === root) {
                return found
            }
            val parent: ViewParent? = current.parent
            if (parent == null || parent !is View) {
                break
            }
            skip = current
            current = parent
        }
        return null
    }
    return null
}

/**
 * Adding a throwable to itself is skipped, because Throwable.addSuppressed throws on
 * self-suppression. A null SDK version or one of 19 or above uses the direct call. Older versions
 * call the method through reflection, and nothing happens when the method was not found.
 */
fun Throwable.addSuppressedCompat(exception: Throwable) {
    if (this !== exception) {
        val version = VersionInfo.SDK_INT
        if (version == null || version >= 19) {
            addSuppressed(exception)
            return
        }
        // Older platforms: call addSuppressed through reflection
        val method: Method? = SuppressedMethodHolder.method
        method?.invoke(this, exception)
    }
}

/**
 * Like arrayListOf, this returns a new ArrayList on every call.
 */
fun mutableListOf(vararg elements: Any?): ArrayList<Any?> =
    if (elements.isEmpty()) ArrayList() else ArrayList(elements.asList())

/**
 * Uses the controller stored under the saved-state tag and does nothing when there is none or it
 * is already attached. After attaching, a lifecycle in INITIALIZED or at least STARTED schedules
 * the recreate at once; any other state defers it to a RecreateObserver.
 */
fun attachHandleIfNeeded(viewModel: ViewModel, registry: SavedRegistry, lifecycle: LifecycleHandle) {
    val controller = viewModel.getCloseable("androidx.lifecycle.savedstate.vm.tag") as SavedStateController?
    if (controller != null && !controller.isAttached) {
        controller.attachTo(lifecycle, registry)
        val state = lifecycle.getCurrentState()
        if (state != LifecycleState.INITIALIZED && state.compareTo(LifecycleState.STARTED) < 0) {
            lifecycle.addObserver(RecreateObserver(lifecycle, registry))
            return
        }
        registry.scheduleRecreate()
    }
}

fun awaitCancellation(continuation: Continuation<Any?>): Any {
    val frame: AwaitCancellationFrame
    // A frame whose label has the sign bit set is a resumed frame; it is reused with the bit
    // cleared. Otherwise a new frame wraps continuation.
    if (continuation is AwaitCancellationFrame && (continuation.label and Int.MIN_VALUE) != 0) {
        continuation.label -= Int.MIN_VALUE
        frame = continuation
    } else {
        frame = AwaitCancellationFrame(continuation)
    }
    val result = frame.result
    when (frame.label) {
        0 -> {
            throwOnFailure(result)
            frame.label = 1
            // Label 0 suspends on a CancellableTask that nothing here resumes; on label 1,
            // throwOnFailure rethrows the failure the task was resumed with.
            val task = CancellableTask(1, intercepted(frame))
            task.initCancellability()
            // The function ends only by suspending (answering COROUTINE_SUSPENDED) or by throwing; a
            // resume with a success value reaches the throw below.
            if (task.getResult() === CoroutineMarkers.COROUTINE_SUSPENDED) {
                return CoroutineMarkers.COROUTINE_SUSPENDED
            }
        }

        1 -> throwOnFailure(result)
        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    throw NoWhenBranchMatchedException()
}

/**
 * Binary search over the whole list using compareValues, so null sorts before any non-null value.
 * A match returns its index; otherwise the result is -(insertion point + 1). For example,
 * searching [1, 3, 5] for 4 ends with low 2 and returns -3.
 */
fun binarySearchSorted(list: ArrayList<*>, element: Comparable<*>?): Int {
    val toIndex = list.size
    val size = list.size
    var low = 0
    if (toIndex < 0) {
        throw IllegalArgumentException("fromIndex (0) is greater than toIndex ($toIndex).")
    }
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
    var high = toIndex - 1
    while (low <= high) {
        val mid = (low + high) ushr 1
        val cmp = compareValues(list[mid] as Comparable<*>?, element)
        if (cmp < 0) {
            low = mid + 1
        } else if (cmp > 0) {
            high = mid - 1
        } else {
            return mid
        }
    }
    return -(low + 1)
}

/**
 * Makes the builder read-only and returns it, or the shared Empty set when it holds nothing.
 */
fun finishSet(builder: SetAccumulator): SetAccumulator {
    builder.ensureMutable()
    builder.isReadOnly = true
    return if (builder.size > 0) builder else SetAccumulator.Empty
}

/**
 * Returns a bitmap of the drawable at the size chosen by scaleMultiplier. An existing
 * BitmapDrawable bitmap is reused when its config matches; otherwise the drawable is drawn into a
 * new bitmap.
 */
fun drawableToBitmap(
    drawable: Drawable,
    config: Bitmap.Config?,
    size: PixelSize,
    scale: ScaleMode,
    allowInexactSize: Boolean
): Bitmap {
    if (drawable is BitmapDrawable) {
        val bitmap = drawable.bitmap
        // A HARDWARE or null config becomes ARGB_8888, because a Canvas needs a mutable bitmap to
        // draw into.
        val targetConfig = if (config != null && config != Bitmap.Config.HARDWARE) config else Bitmap.Config.ARGB_8888
        if (bitmap.config == targetConfig) {
            // The existing bitmap is returned as it is when inexact size is allowed, or when
            // scaling to the target would use a multiplier of 1.0.
            if (allowInexactSize) {
                return bitmap
            }
            val width = bitmap.width
            val height = bitmap.height
            if (scaleMultiplier(
                    width,
                    height,
                    if (size == PixelSize.Original) bitmap.width else pixelsOf(size.width, scale),
                    if (size == PixelSize.Original) bitmap.height else pixelsOf(size.height, scale),
                    scale
                ) == 1.0
            ) {
                return bitmap
            }
        }
    }

    val mutated = drawable.mutate()
    var srcWidth = (mutated as? BitmapDrawable)?.bitmap?.width ?: mutated.intrinsicWidth
    if (srcWidth <= 0) {
        // A drawable with no intrinsic size, such as one reporting -1, is drawn at 512 pixels on
        // that axis.
        srcWidth = 512
    }
    var srcHeight = (mutated as? BitmapDrawable)?.bitmap?.height ?: mutated.intrinsicHeight
    if (srcHeight <= 0) {
        srcHeight = 512
    }

    val multiplier = scaleMultiplier(
        srcWidth,
        srcHeight,
        if (size == PixelSize.Original) srcWidth else pixelsOf(size.width, scale),
        if (size == PixelSize.Original) srcHeight else pixelsOf(size.height, scale),
        scale
    )
    // Example: a 100 x 50 source with multiplier 2.0 gives a 200 x 100 bitmap.
    val bitmapWidth = (srcWidth * multiplier).roundToInt()
    val bitmapHeight = (multiplier * srcHeight).roundToInt()
    val bitmap = Bitmap.createBitmap(
        bitmapWidth,
        bitmapHeight,
        if (config == null || config == Bitmap.Config.HARDWARE) Bitmap.Config.ARGB_8888 else config
    )
    // The drawable's bounds are saved, replaced by the bitmap size while drawing, and restored
    // afterwards, so the drawable keeps its bounds.
    val bounds: Rect = mutated.bounds
    val left = bounds.left
    val top = bounds.top
    val right = bounds.right
    val bottom = bounds.bottom
    mutated.setBounds(0, 0, bitmapWidth, bitmapHeight)
    mutated.draw(Canvas(bitmap))
    mutated.setBounds(left, top, right, bottom)
    return bitmap
}

/**
 * Zero or negative delays return Unit at once. Otherwise a cancellable task is scheduled on the
 * scheduler from delayOf, and COROUTINE_SUSPENDED is returned unless the task already has a
 * result.
 */
@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
fun delayFor(timeMillis: Long, continuation: Continuation<Any?>): Any {
    if (timeMillis > 0L) {
        val task = CancellableTask(1, intercepted(continuation))
        task.initCancellability()
        // Long.MAX_VALUE means wait forever: nothing is scheduled
        if (timeMillis < Long.MAX_VALUE) {
            delayOf(task.context).scheduleResumeAfterDelay(timeMillis, task)
        }
        val result = task.getResult()
        if (result === CoroutineMarkers.COROUTINE_SUSPENDED) {
            return result
        }
    }
    return Unit
}

/**
 * Paints each paragraph and then moves the canvas down by its height, so the paragraphs stack. The
 * canvas is left translated by the sum of the heights; for example, heights 20 and 30 leave it 50
 * lower.
 */
fun drawParagraphs(
    paragraphs: ParagraphGroup,
    canvas: DrawCanvas,
    brush: DrawBrush,
    alpha: Float,
    shadow: ShadowSpec,
    decoration: DecorationSpec,
    drawStyle: StrokeSpec
) {
    val infos = paragraphs.paragraphInfos
    val size = infos.size
    for (i in 0 until size) {
        val info = infos[i]
        info.paragraph.paint(canvas, brush, alpha, shadow, decoration, drawStyle)
        canvas.translate(0.0f, info.paragraph.height())
    }
}

fun valuesEqual(first: Long, second: Long): Boolean = first == second

/**
 * Returns 3 when the gesture has no fallback text. Otherwise it submits the text as
 * TextInsertCommand(1, text) and returns 5.
 */
fun performFallback(gesture: HandwritingGesture, sink: EditCommandSink): Int {
    val fallbackText = gesture.fallbackText ?: return 3
    sink.submit(TextInsertCommand(1, fallbackText))
    return 5
}

/**
 * Pre-order depth-first search: the view itself is tested first, then its children in order. The
 * skip view's subtree is excluded wherever it is met, and the first match wins.
 */
fun findInTree(view: View, matcher: ViewMatcher, skip: View?): View? {
    if (matcher.matches(view) as Boolean) {
        return view
    }
    if (view is ViewGroup) {
        val childCount = view.childCount
        for (i in 0 until childCount) {
            val child = view.getChildAt(i)
            if (child !== skip) {
                val found = findInTree(child, matcher, skip)
                if (found != null) {
                    return found
                }
            }
        }
    }
    return null
}

/**
 * For each child in order, takes either its lookahead measurable or its regular measurable,
 * depending on isIdleLayout of the parent node.
 */
fun collectChildNodes(scope: MeasureScopeBase): ArrayList<Any?> {
    val node = (scope as NodeMeasureScope).layoutNode()
    val lookahead = isIdleLayout(node)
    val children = node.childNodes()
    val vector = children.vector
    val result = ArrayList<Any?>(vector.size)
    val count = vector.size
    for (i in 0 until count) {
        val child = children.get(i) as UiNode
        result.add(if (lookahead) child.lookaheadMeasurable() else child.measurable())
    }
    return result
}

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
fun delayOf(context: CoroutineContext): DelayScheduler {
    // The context's interceptor is used as the scheduler when it implements DelayScheduler;
    // otherwise the shared DefaultDelay is used.
    val element = context.get(ContextKeys.Interceptor)
    return (element as? DelayScheduler) ?: DefaultDelay.Instance
}

/**
 * Gets the HandleViewModel through a ModelProvider with the shared factory and empty extras. The
 * key is the default-key prefix plus the class's qualified name, so repeated reads on the same
 * owner ask for the same key.
 */
val ViewModelOwner.viewModelProvider: HandleViewModel
    get() {
        val factory = HandleViewModelFactory.Instance
        val extras = EmptyExtras.Instance
        val provider = ModelProvider(this, factory, extras)
        val modelClass = kotlinClassOf(HandleViewModel::class.java)
        val name = modelClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        return provider.getViewModel(
            modelClass,
            "androidx.lifecycle.ViewModelProvider.DefaultKey:".plus(name)
        ) as HandleViewModel
    }

/**
 * Gives -1 for an empty list.
 */
fun List<*>.lastPosition(): Int = size - 1

/**
 * Reads the NavigatorName annotation value once per class and caches it. A missing annotation or
 * an empty value throws, and nothing is cached in that case.
 */
fun navigatorNameOf(navigatorClass: Class<*>): String {
    val cache: LinkedHashMap<Class<*>, String> = NavigatorNameCache.names
    var name = cache[navigatorClass]
    if (name == null) {
        val annotation = navigatorClass.getAnnotation(NavigatorName::class.java)
        name = annotation?.value
        if (name == null || name.length <= 0) {
            throw IllegalArgumentException(
                "No @Navigator.Name annotation found for ".plus(navigatorClass.simpleName)
            )
        }
        cache[navigatorClass] = name
    }
    return name
}

/**
 * Finds key in a set whose hashes array is sorted: a search by hash followed by a linear scan over
 * neighbours with the same hash. Returns the index, or a negative value encoding where the key
 * would go.
 */
fun indexOfHash(set: HashedArraySet, key: Any?, hash: Int): Int {
    val size = set.size
    if (size == 0) {
        return -1
    }
    // searchHashes runs over the hashes array up to size. An IndexOutOfBoundsException there means
    // size and the arrays disagree, which is reported as a concurrent modification.
    val index = try {
        searchHashes(size, hash, set.hashes)
    } catch (e: IndexOutOfBoundsException) {
        throw ConcurrentModificationException()
    }
    if (index < 0 || key == set.items[index]) {
        return index
    }
    // Look for the key among neighbours sharing the same hash
    var end = index + 1
    while (end < size && set.hashes[end] == hash) {
        if (key == set.items[end]) {
            return end
        }
        end++
    }
    var start = index - 1
    while (start >= 0 && set.hashes[start] == hash) {
        if (key == set.items[start]) {
            return start
        }
        start--
    }
    // When the key is not found, end.inv() is -(end + 1), the insertion point just after the run
    // of equal hashes; for example, a run at indices 2 to 3 with no match returns -5.
    return end.inv()
}

/**
 * Asks the owner that requireOwner returns for node to refresh.
 */
fun refreshOwner(node: ModifierNode) {
    requireOwner(node).requestRefresh()
}
