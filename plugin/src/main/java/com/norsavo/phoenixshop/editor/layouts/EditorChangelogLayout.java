/*
 * Builds a four-row editor screen that lists the newest released versions as clickable heads. An
 * asynchronous paginated list fetches versions from the platform's update notifier and trims them
 * to seven. It also records on the view whether the fetch failed. Each release is rendered with a
 * status head, a localised title, and lore built by parsing conventional-commit style changelog
 * entries into typed, wrapped lines. When the list is empty, one placeholder item explains either
 * the failure or the lack of releases. Left-clicking a release sends the update link to the
 * viewer.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.internal.UpdateNotices;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.AsyncPaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.api.ProductVersion;
import com.norsavo.phoenixshop.lib.common.utils.api.ReleasedVersion;
import com.norsavo.phoenixshop.lib.common.utils.api.UpdateNotifier;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.PlayerUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Bedrock;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

/**
 * Shop editor -> changelog.
 *
 * <p>Shows the newest released versions from the {@link UpdateNotifier}: their
 * date, build, changelog entries grouped into feature/patch/other lines, and a
 * link to the update page.
 */
public class EditorChangelogLayout extends EditorFacade.EditorLayout {

    /** The metadata key carrying whether the last version fetch failed. */
    private static final String ERROR_KEY = "changelog-error";

    /** A leading conventional-commit type, e.g. {@code feat(category):} in {@code feat(category): title}. */
    private static final Pattern ENTRY_TYPE = Pattern.compile("^\\s*([a-zA-Z]+)(\\([^)]*\\))?!?:\\s*(.*)$");

    /** The most entries shown per release before the rest is summarised by a count. */
    private static final int MAX_LINES = 8;

    /** The line width an entry is wrapped to. */
    private static final int WRAP = 35;

    /** How many releases are shown, counting back from the newest. */
    private static final int MAX_BUILDS = 7;

    /** Marks a release newer than the one running, ie an update. */
    private static final ItemStack NEWER_HEAD = Utilities.getNMSFactory().createTexturedSkullFromUrl(
            "http://textures.minecraft.net/texture/ab2cdf481747f11993647937e9c489d8bebcaf5f2d886fd98c2032844d1");

    /** Marks the release currently running. */
    private static final ItemStack RUNNING_HEAD = Utilities.getNMSFactory().createTexturedSkullFromUrl(
            "http://textures.minecraft.net/texture/ebc37c9b37f4df36e4e50435fd41ecd6a7a711d11b91a6e507d285e8e85bd");

    /** Marks a release older than the one running. */
    private static final ItemStack OLDER_HEAD = Utilities.getNMSFactory().createTexturedSkullFromUrl(
            "http://textures.minecraft.net/texture/3cc470ae2631efdfaf967b369413bc2451cd7a39465da7836a6c7a14e877");

    /**
     * A null parent means the screen is opened standalone, which onPrepare checks to decide
     * whether to add its own close row.
     */
    public EditorChangelogLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.changelog"), parent);
    }

    @Override
    protected int rows() {
        // The fourth row is the one onPrepare fills with the close row on the standalone screen.
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Added before the early return, so the release list is shown whether or not the screen
        // has a parent.
        addComponent(view, new Entries());

        // Only the standalone screen (no parent) gets the close row
        if (getParent() != null) return;

        // Fills columns 1 to 9 of row 4 with black panes; the close button then takes column 5 of
        // that row.
        for (int x = 1; x <= 9; x++) {
            addFiller(view, SlotCompound.from(x, 4), XMaterial.BLACK_STAINED_GLASS_PANE);
        }

        // The close button is pinned with a fixed position, and clicking it simply closes the
        // viewer's inventory.
        addComponent(view, createComponent(SlotCompound.from(5, 4),
                createData(XMaterial.BARRIER, title("main", "close")),
                Lists.newArrayList(EditorFacade.select("close")),
                context -> context.getViewer().closeInventory()).setFixedPosition(true)
        );
    }

    /**
     * May return null, which loadVersions, head and the item renderer each check before use.
     */
    private UpdateNotifier notifier() {
        return shop.getPlatform().getUpdateNotifier();
    }

    /**
     * Resolves to the newest versions available, capped at {@code MAX_BUILDS},
     * or none on failure. Whether it failed is stored under {@link #ERROR_KEY},
     * which picks the placeholder to draw ("no releases" vs an error).
     */
    private CompletableFuture<List<ReleasedVersion>> loadVersions(ContainerView view) {
        UpdateNotifier notifier = notifier();
        // With no notifier the result counts as a failure, so the error placeholder is drawn
        // rather than the "no releases" one.
        if (notifier == null) {
            view.setMetadata(ERROR_KEY, true, true);
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // handle runs on both outcomes, so every load rewrites the error flag and turns a failed
        // future into an empty list instead of propagating the exception. Example: 12 versions
        // give subList(0, 7), and 3 versions keep all 3.
        return notifier.versions().handle((versions, throwable) -> {
            // A null list with no exception leaves the flag false, so it is drawn as "no releases"
            // rather than as an error.
            view.setMetadata(ERROR_KEY, throwable != null, true);

            return throwable == null && versions != null
                    ? versions.subList(0, Math.min(MAX_BUILDS, versions.size()))
                    : Collections.<ReleasedVersion>emptyList();
        });
    }

    /** The status head for a release: running, newer or older than the running one. */
    private static ItemStack head(UpdateNotifier notifier, ReleasedVersion version, boolean running) {
        // Each branch returns a copy, so later changes to the item, such as hiding tooltips, never
        // touch the shared constants.
        if (running) return RUNNING_HEAD.clone();

        ProductVersion released = version.getVersion();
        ProductVersion current = notifier == null ? null : notifier.getCurrentVersion();

        // If either the released or the current version is missing, the older head is used; only a
        // strictly greater version gets the newer head.
        return (released != null && current != null && released.compareTo(current) > 0
                ? NEWER_HEAD : OLDER_HEAD).clone();
    }

    /** The release date, formatted through the locale pack, or the raw string if it is not a timestamp. */
    private String formatDate(ReleasedVersion version) {
        Instant instant = version.getReleaseInstant();
        // Without a parsed instant the raw release string is shown, or "?" if that is null too.
        if (instant == null)
            return version.getReleasedAt() == null ? "?" : version.getReleasedAt();

        DateTimeFormatter formatter;
        try {
            // Only the first line of the translation is used, with colour codes stripped so they
            // are not read as pattern letters; an invalid pattern makes ofPattern throw, and an
            // ISO year-month-day format is used instead.
            formatter = DateTimeFormatter.ofPattern(ChatColor.stripColor(Translations.t("editor.changelog.date-format")[0]));
        } catch (IllegalArgumentException ignored) {
            formatter = DateTimeFormatter.ISO_LOCAL_DATE;
        }

        // An Instant has no calendar fields of its own, so the formatter needs a zone to print a
        // date; the server's default zone is used.
        return formatter.withZone(ZoneId.systemDefault()).format(instant);
    }

    /** The lore of one release, using the locale pack's formats. */
    private List<String> formatChangelog(ReleasedVersion version) {
        List<String> lore = new ArrayList<>();
        List<String> changelog = version.getChangelog();

        // An empty changelog yields only the no-notes lines and skips the "more" summary.
        if (changelog.isEmpty()) {
            Collections.addAll(lore, Translations.t("editor.changelog.entry.no-notes"));
            return lore;
        }

        // Example: with 11 entries, the first 8 are shown and the summary at the end reports 3
        // more.
        int shown = Math.min(MAX_LINES, changelog.size());
        for (int i = 0; i < shown; i++) {
            String entry = changelog.get(i);

            // The regex must match the whole entry: "feat(gui)!: Add search" gives type "feat" and
            // text "Add search". An entry without a type prefix keeps its trimmed full text and an
            // empty type.
            Matcher matcher = ENTRY_TYPE.matcher(entry);
            boolean typed = matcher.matches();

            // Lowercased so that "Fix:" and "FIX:" pick the same format as "fix:".
            String type = typed ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
            String text = typed ? matcher.group(3) : entry.trim();

            String formatKey;
            // "fix" and "patch" share the patch format, and "feat" has its own. Any other type, or
            // none, uses the other format.
            switch (type) {
                case "fix":
                case "patch":
                    formatKey = "editor.changelog.entry.patch";
                    break;
                case "feat":
                    formatKey = "editor.changelog.entry.feat";
                    break;
                default:
                    formatKey = "editor.changelog.entry.other";
            }

            // Continuation lines are drawn in the colour the first line ends in.
            List<String> wrapped = StringUtil.divideString(text, WRAP);
            // An entry that wraps to nothing is skipped, but it still counts among the shown
            // entries, so the "more" count is unaffected.
            if (wrapped.isEmpty()) continue;

            // The first wrapped line replaces %line% in the chosen format, and only the first
            // translated line is kept.
            String first = Translations.t(formatKey, "%line%", wrapped.get(0))[0];
            // getLastColors returns the colour and format codes in effect at the end of the first
            // line. Continuation lines reuse them and are indented by two spaces, so a wrapped
            // entry reads as one block.
            String color = ChatColor.getLastColors(first);

            lore.add(first);
            for (int j = 1; j < wrapped.size(); j++)
                lore.add(color + "  " + wrapped.get(j));
        }

        // The number of hidden entries is passed as %amount%, for example 11 minus 8 gives 3.
        if (changelog.size() > shown)
            Collections.addAll(lore, Translations.t("editor.changelog.entry.more", "%amount%", changelog.size() - shown));

        return lore;
    }

    /**
     * Reads the versions through loadVersions both for the total count and for each page, and
     * draws a placeholder when the count is zero. Page controls sit at columns 1 and 9 of row 2.
     */
    private final class Entries extends AsyncPaginatedList<ReleasedVersion> {

        Entries() {
            super(
                    SlotCompound.fromGrid(10, 1, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 2), SlotCompound.from(9, 2))
            );
        }

        @Override
        public CompletableFuture<List<ReleasedVersion>> onPrepareItems(ContainerView view, int startIndex, int endIndex) {
            // Both bounds are clamped to the list size, so a page past the end yields an empty
            // list rather than throwing. Example: 7 versions with start 7 and end 14 give
            // subList(7, 7). The page is copied into a new ArrayList, so it does not stay a view
            // over the loaded list.
            return loadVersions(view).thenApply(versions -> new ArrayList<>(versions.subList(
                    Math.min(startIndex, versions.size()),
                    Math.min(endIndex, versions.size())
            )));
        }

        @Override
        public CompletableFuture<Integer> countMaxItems(ContainerView view) {
            // Each call to loadVersions fetches the versions again and rewrites the error flag,
            // which the placeholder branch of onRenderItems later reads.
            return loadVersions(view).thenApply(List::size);
        }

        @Override
        public void onRenderItems(RenderViewContext context) {
            // The count stored under the list's id-specific key decides between normal item
            // rendering and a placeholder.
            int maxItems = (Integer) context.getContainerView().getMetadata(String.format(MAX_ITEMS_KEY, id));
            if (maxItems > 0) {
                super.onRenderItems(context);
                return;
            }

            // No versions: either the fetch failed or there are no releases
            boolean failed = context.getContainerView().getMetadata(ERROR_KEY, false);
            // The prefix selects both keys, for example "editor.changelog.error.title" and
            // "editor.changelog.error.description".
            String section = failed ? "editor.changelog.error" : "editor.changelog.empty";

            // The placeholder is a single item at column 5 of row 2: a barrier for an error and
            // gray dye for no releases.
            VirtualItem.from((failed ? XMaterial.BARRIER : XMaterial.GRAY_DYE).get())
                    .withSlots(SlotCompound.from(5, 2))
                    .withDisplayName(Translations.t(section + ".title")[0])
                    .withLore(Translations.t(section + ".description"))
                    .render(context);
        }

        @Override
        public void onRenderItem(RenderViewContext context, int index, VirtualItem virtualItem, ReleasedVersion version) {
            UpdateNotifier notifier = notifier();
            // With no notifier, no release is treated as running.
            boolean running = notifier != null && notifier.isRunning(version);
            String tag = UpdateNotices.display(version.getTag());

            List<String> lore = new ArrayList<>();

            // The running notice leads the lore, ahead of the changelog lines.
            if (running) Collections.addAll(lore, Translations.t("editor.changelog.entry.running"));

            lore.addAll(formatChangelog(version));

            // The title key depends on whether the release is running, with the tag, date and
            // build filling its placeholders. applyActions adds the left-click hint for the update
            // page to the lore.
            virtualItem.withItem(EditorFacade.hideTooltips(head(notifier, version, running), false))
                    .withDisplayName(Translations.t(
                            running ? "editor.changelog.entry.title-running" : "editor.changelog.entry.title",
                            "%tag%", tag,
                            "%date%", formatDate(version),
                            "%build%", version.getBuildNumber()
                    )[0])
                    .withLore(ClickActionsFacade.applyActions(
                            EditorChangelogLayout.this,
                            lore,
                            new ClickAction(ClickAction.ClickType.LEFT, label("update-page"))
                    ))
                    .whenClick(ctx -> {
                        // Only left clicks act, and nothing happens if the notifier was null at
                        // render time, because the handler keeps the value captured then.
                        if (!ctx.isLeftClick() || notifier == null) return;

                        // The link text comes from the locale pack with the tag filled in, and the
                        // target URL comes from the notifier.
                        PlayerUtil.sendClickableLink(
                                ctx.getViewer(),
                                Translations.t("editor.changelog.entry.link", "%tag%", tag)[0],
                                notifier.updateUrl()
                        );

                        // Bedrock players additionally get the update-notice message for the URL
                        if (Bedrock.isBedrock(shop, ctx.getViewer())) {
                            ctx.getViewer().sendMessage(Translations.t("update-notice.bedrock-url"));
                        }
                    });
        }

        @Override
        public void onItemClick(ClickViewContext context, int index, ReleasedVersion version) {
            // Handled by VirtualItem.whenClick
        }

        @Override
        public VirtualItem prepareLoadingSlot() {
            return new VirtualItem()
                    .withItem(XMaterial.GRAY_DYE.get())
                    .withDisplayName(Translations.t("editor.changelog.loading.title")[0])
                    .withLore(Translations.t("editor.changelog.loading.description"));
        }
    }
}
