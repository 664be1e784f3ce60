/*
 * Builds a six-row editor screen for one Requirements group. The screen holds a paginated list of
 * the group's named checks, a stepper for the minimum number of checks that must pass, and a tile
 * that adds a new check. Every edit changes the shared Requirements object in place and then runs
 * onChange. Left-click on a check opens a RequirementLayout for that same Requirement, with this
 * screen as its parent. Right-click goes through a ConfirmLayout before the check is removed. The
 * types list and scoped flag are handed unchanged to every per-check editor.
 */
package com.norsavo.phoenixshop.rules.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Editor screen for a group of {@link Requirement} checks. Renders a list of
 * the checks, a minimum-passes stepper, an add button and a per-check
 * {@link RequirementLayout} editor.
 *
 * The {@code types} and {@code scoped} flags adapt the screen to different
 * kinds of requirement groups.
 */
public class RequirementsLayout extends EditorFacade.EditorLayout {

	static final String DENY_ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODEzZTMwNjJiYWNkYzlmNzEyOWNjYzQ4NTc3OWQ4Yjk1Y2FmYjY1ZWY0NTRjNmE1NDMxNzUyMjIxZTA0NDQ1ZiJ9fX0=";

	private final Requirements requirements;
	private final Runnable onChange;
	private final List<String> types;
	private final boolean scoped;

	/**
	 * Creates the requirements editor for the given item, with the item
	 * requirement types and per-check scoping enabled.
	 */
	public RequirementsLayout(PhoenixShop shop, String item, Requirements requirements, Runnable onChange, ContainerLayout parent) {
		// The item string fills the %item% placeholder of the title key. Scoped is true, so each
		// check's lore also shows its applies-to value.
		this(shop, Translatable.key("editor.titles.requirements", "%item%", item), requirements, onChange, RequirementTypes.items(), true, parent);
	}

	/**
	 * @param types the selectable requirement types
	 * @param scoped whether the "applies to" scope of each check is shown
	 */
	public RequirementsLayout(PhoenixShop shop, Translatable title, Requirements requirements, Runnable onChange, List<String> types, boolean scoped, ContainerLayout parent) {
		super(shop, title, parent);
		this.requirements = requirements;
		this.onChange = onChange;
		this.types = types;
		this.scoped = scoped;
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	public void onPrepare(ContainerView view) {
		addComponent(view, new ChecksList());

		// CLAMP keeps the stepper within 0..1000. The formatter shows any value of 0 or below as
		// the all-requirements label instead of a number: 0 renders that label, while 2 renders
		// the literal 2.
		addComponent(view, new EditableNumber<>(SlotCompound.from(3, 6),
			createData(Material.COMPARATOR,
				title("requirements", "minimum"),
				description("requirements", "minimum")
			),
			label("minimum"),
			requirements.getMinimum()
		).addModifier(ObjectModifiers.CLAMP(0, 1000))
			.setFormatter(value -> value <= 0 ? Translatable.key("labels.all-requirements") : Translatable.literal(value))
			.setOnValueChange(value -> {
				// The group is updated before onChange runs, so whatever onChange triggers already
				// sees the new minimum.
				requirements.setMinimum(value);
				onChange.run();
			}));
	}

	/**
	 * Returns the first free internal id of the form {@code check_<n>}.
	 */
	private String freeName() {
		// Starts at size + 1 and counts upward until no key matches. For keys {check_1, check_3},
		// next starts at 3, check_3 is taken, so the result is check_4. Keys set elsewhere need
		// not follow the check_<n> pattern; the loop only avoids exact collisions.
		int next = requirements.getChecks().size() + 1;
		while (requirements.getChecks().containsKey("check_" + next))
			next++;
		return "check_" + next;
	}

	/**
	 * Paginated list of the existing checks, plus a "create" tile.
	 */
	private class ChecksList extends SimplePaginatedList<Map.Entry<String, Requirement>> {

		ChecksList() {
			// The item supplier copies the current entry set into a new list, so the list shown
			// follows additions and removals made to the map.
			super(
				SlotCompound.fromGrid(10, 3, 7),
				new PagingData(
					PaginationSettings.ItemsAlign.LEFT,
					SlotCompound.from(1, 3),
					SlotCompound.from(9, 3)
				),
				context -> new ArrayList<>(requirements.getChecks().entrySet())
			);

			// Translations.t returns an array of lines, and only the first is used as the display
			// name.
			setOnItemRender((context, index, item, check) -> item.withItem(new ItemStack(Material.REDSTONE))
				.withDisplayName(Translations.t("editor.requirements.check.name", "%name%", check.getKey())[0])
				.withLore(lore(check.getValue())));

			setOnItemClick((context, index, check) -> {
				if (context.isRightClick()) {
					// Confirm and cancel both reopen this screen for the same viewer, so the list
					// is shown again in either case.
					new ConfirmLayout(
						shop,
						Translatable.key("editor.titles.confirm"),
						new ItemStack(Material.REDSTONE),
						Translatable.literal((Object) check.getKey()),
						Translatable.key("editor.confirm.delete-requirement"),
						() -> {
							// The check is removed by key, onChange runs, and only then is the
							// screen reopened, so the reopened list no longer contains it.
							requirements.getChecks().remove(check.getKey());
							onChange.run();
							RequirementsLayout.this.open(context.getViewer());
						},
						() -> RequirementsLayout.this.open(context.getViewer())
					).open(context.getViewer());
				} else if (context.isLeftClick()) {
					// The editor receives the same Requirement instance held in the map, so its
					// edits apply to the group directly.
					new RequirementLayout(shop, check.getKey(), check.getValue(), onChange, types, scoped, RequirementsLayout.this)
						.open(context.getViewer());
				}
			});
		}

		private List<String> lore(Requirement check) {
			String summary = RequirementTypes.summary(check);
			LoreBuilder lore = LoreBuilder.builder(RequirementsLayout.this);
			lore.attribute(label("type"), String.valueOf(check.getType()));

			// The value line is left out when the summary is null or only whitespace.
			if (summary != null && !summary.trim().isEmpty())
				lore.attribute(label("value"), summary);

			// The applies-to line appears only for scoped screens, matching what the per-check
			// editor shows.
			if (scoped)
				lore.attribute(label("applies to"), StringUtil.humanize(check.getAppliesTo()));

			return lore.actions(
				ClickAction.EDIT(ClickAction.ClickType.LEFT, label("requirement")),
				ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("requirement"))
			).build();
		}

		@Override
		public VirtualItem onPrepareAddItem(RenderViewContext context) {
			// The add tile's lore is the translated description followed by a left-click create
			// action.
			return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
				.withDisplayName(Translations.t("editor.requirements.new.title")[0])
				.withLore(
					ClickActionsFacade.applyActions(RequirementsLayout.this,
						Arrays.asList(Translations.t("editor.requirements.new.description")),
						Lists.newArrayList(new ClickAction[]{ClickAction.CREATE(ClickAction.ClickType.LEFT, label("requirement"))})
					)
				)
				.whenClick(click -> {
					Requirement check = new Requirement();
					// freeName runs before the put, so the size it starts from does not yet
					// include the new check. Taking types.get(0) on the next line requires at
					// least one selectable type.
					String name = freeName();
					// new checks default to the first selectable type
					check.setType(types.get(0));
					// The check is stored and onChange runs before its editor opens, so the new
					// check stays in the group even if the viewer leaves without editing it.
					requirements.getChecks().put(name, check);
					onChange.run();
					new RequirementLayout(shop, name, check, onChange, types, scoped, RequirementsLayout.this)
						.open(click.getViewer());
				});
		}
	}
}
