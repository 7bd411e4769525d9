/*
 * Holds the observable state of an install screen and turns an InstallSnapshot into the
 * previous-app and target-app rows the UI shows. The constructor gives each state a default, logs
 * init and launches an initial load in the view-model scope. buildUiState is static and takes the
 * view model explicitly. Before it builds the rows, it writes totalSize, lastList and addedItems
 * on that view model as side effects. The target row compares current and target version codes and
 * SDK levels, and shows only one side when the other is unknown.
 */
package dev.garsato.pi;

import android.content.Context;
import android.content.pm.UserInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class InstallViewModel extends ViewModel {
    public InstallSnapshot snapshot;
    public final Repository repository;
    public final Installer installer;
    public final Formatter formatter;

    public final MutableState appState;
    public final MutableState sessionState;
    public final MutableState sizeState;
    public final MutableState userState;
    /**
     * Holds the archive's base size plus every item size, and is rewritten on each buildUiState
     * call.
     */
    public final LongState totalSize;

    public final LazyValue sizeText;

    /**
     * Starts as the same empty list that sizeState starts with, then buildUiState replaces it with
     * the archive's items.
     */
    public Object lastList;
    /**
     * Receives the selected and required items from buildUiState.
     */
    public final EntryList addedItems;
    public final Logger logger;

    public InstallViewModel(Repository repository, Installer installer, Formatter formatter) {
        this.repository = repository;
        this.installer = installer;
        this.formatter = formatter;

        this.appState = StateFactory.mutableOf(AppState.DEFAULT);
        this.sessionState = StateFactory.mutableOf(SessionState.DEFAULT);
        List<Object> empty = CollectionsKt.emptyList();
        this.sizeState = StateFactory.mutableOf(empty);
        // Starts with a UserInfo of id -1, an empty name and zero flags.
        this.userState = StateFactory.mutableOf(new UserInfo(-1, "", 0));
        this.totalSize = new LongState(0L);
        this.sizeText = StateFactory.startIfIdle(new TaskDispatcher(11, this));
        this.lastList = empty;
        this.addedItems = new EntryList();

        this.logger = new Logger(1, "InstallViewModel");
        logger.log("init");
        // Launched last, so every field above is already assigned when the load receives this.
        Coroutines.launch(Intrinsics.viewModelScope(this), null, new InitialLoad(this, null, 5), 3);
    }

    public static InstallUiState buildUiState(InstallViewModel viewModel, InstallSnapshot snapshot) {
        var formatter = viewModel.formatter;
        var archive = snapshot.data;
        long baseSize = archive.baseSize;
        Object itemList = archive.items;
        // For a base size of 1000 and items of 200 and 300, totalSize becomes 1500.
        long itemsSize = 0L;
        // Assumes items is Iterable and that each element is a SizeEntry; anything else throws
        // ClassCastException.
        for (Object item : (Iterable) itemList) {
            itemsSize += ((SizeEntry) item).size();
        }
        viewModel.totalSize.set(baseSize + itemsSize);
        viewModel.lastList = itemList;
        ArrayList selected = new ArrayList<>();
        for (Object item : (Iterable) itemList) {
            SizeEntry entry = (SizeEntry) item;
            // A required item is added even when it is not selected.
            if (entry.isSelected() || entry.isRequired()) {
                selected.add(item);
            }
        }
        // Appends without clearing first, so each call adds its items after whatever addedItems
        // already holds.
        viewModel.addedItems.addAll(selected);

        AppInfoItem previousRow;
        {
            var previous = snapshot.previous;
            // With no previous app, previousRow stays null and is passed as null into the UI
            // state.
            if (previous != null) {
                long versionCode = previous.getVersionCode();
                // The previous row shows its name with its version code in brackets and its
                // formatted SDK levels.
                previousRow = AppInfoItem.copyWith(
                        previous,
                        previous.name + " (" + versionCode + ")",
                        formatter.formatSdk(previous.sdkMax, previous.sdkTarget, previous.sdkMin));
            } else {
                previousRow = null;
            }
        }
        {
            var current = snapshot.current;
            if (current == null) {
                // A missing current app becomes an item with empty text and a zero version code
                // and SDK levels, so the checks below fall through to the target alone.
                current = new AppInfoItem("", 0, 0, "", 0, "", 0, 0, null, null);
            }
            // The target row always comes from the archive's target, whether or not a current app
            // exists.
            var target = archive.target;
            Context context = formatter.context;

            String versionText;
            {
                long curVersion = current.getVersionCode();
                long tgtVersion = target.getVersionCode();
                String curVersionText = current.name + " (" + curVersion + ")";
                String tgtVersionText = target.name + " (" + tgtVersion + ")";
                // A version code of zero or less counts as unknown, and only the other side is
                // shown. Equal version codes show only the current side. For example, 0 and 4096
                // shows just the target with (4096).
                if (curVersion <= 0L) {
                    versionText = tgtVersionText;
                } else if (tgtVersion <= 0L) {
                    versionText = curVersionText;
                } else if (curVersion == tgtVersion) {
                    versionText = curVersionText;
                } else {
                    // Both codes are known and differ, so both texts are formatted through
                    // R.string.comparator; codes 3 and 5 pass "(3)" and "(5)" forms.
                    versionText = context.getString(
                            R.string.comparator,
                            curVersionText,
                            tgtVersionText);
                }
            }

            String sdk;
            {
                int curMax = current.sdkMax;
                int tgtMax = target.sdkMax;
                int curTarget = current.sdkTarget;
                int tgtTarget = target.sdkTarget;
                int curMin = current.sdkMin;
                int tgtMin = target.sdkMin;
                // The choice depends only on the targetSdk levels. A current target of zero or
                // less shows the target's three levels, and a target of zero or less shows the
                // current's. Otherwise each level is formatted as a current/target pair. Unlike
                // the version text, equal levels still use the pair form, so current 0 and target
                // 34 show only the target's formatSdk.
                if (curTarget <= 0) {
                    sdk = formatter.formatSdk(tgtMax, tgtTarget, tgtMin);
                } else if (tgtTarget <= 0) {
                    sdk = formatter.formatSdk(curMax, curTarget, curMin);
                } else
                    sdk = context.getString(
                            R.string.sdk_versions,
                            formatter.formatPair(curMax, tgtMax),
                            formatter.formatPair(curTarget, tgtTarget),
                            formatter.formatPair(curMin, tgtMin));
            }

            // The target's other fields are kept, and only the version and SDK text are replaced.
            var targetRow = AppInfoItem.copyWith(
                    target,
                    versionText,
                    sdk);

            return new InstallUiState(previousRow, targetRow);
        }
    }
}
