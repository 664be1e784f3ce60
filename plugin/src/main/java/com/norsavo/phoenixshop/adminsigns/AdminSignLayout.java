/*
 * Inventory editor for one admin sign: each slot holds a component bound to one field of the sign,
 * and every change handler writes that field and then calls apply(), which saves and re-renders
 * the sign. The pickers form a chain: the shop limits the categories offered, the category limits
 * the items, and the item decides which modes can be picked (missingPrice) and how large the
 * amount may be (maxLots). Changing a higher link clears or adjusts the links below it, and
 * fitMode and fitAmount pull mode and amount back into range. Option lists, limits and errors are
 * computed when onPrepare builds the components, so they reflect the sign as it stood then.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.complex.EditablePair;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Editor for a single {@link AdminSign}. The sign is saved and re-rendered
 * as each field changes.
 */
public class AdminSignLayout extends EditorFacade.EditorLayout {
	/**
	 * Also returned by rows(); slot coordinates here are 1-based (x runs 1 to 9), so this is the
	 * last of five rows.
	 */
	private static final int BOTTOM_ROW = 5;
	private static final String TEXTURE_URL = "http://textures.minecraft.net/texture/";
	/**
	 * Texture hashes appended to TEXTURE_URL in head(); isReady() picks which one the status item
	 * shows.
	 */
	private static final String READY_TEXTURE = "a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756";
	private static final String NOT_READY_TEXTURE = "eafb83c5c4799325369f0a2ab6c4ce0ef1edff8551d7ef8f7e84a9fc21b14387";

	/**
	 * Used for every lookup (shopOf, categoryOf, itemOf, byId), id checks, saving, rendering and
	 * deletion.
	 */
	private final AdminSignsManager signs;
	private final AdminSign sign;

	/**
	 * True while the sign is still being set up; only then is the status
	 * checklist shown in the bottom row.
	 */
	private final boolean setup;

	/**
	 * A null parent means the editor was opened on its own, which changes the bottom row and where
	 * delete returns to.
	 */
	public AdminSignLayout(PhoenixShop shop, AdminSignsManager signs, AdminSign sign, boolean setup, ContainerLayout parent) {
		super(shop, Translatable.key("editor.titles.admin-sign", "%id%", sign.getId()), parent);
		this.signs = signs;
		this.sign = sign;
		this.setup = setup;
	}

	@Override
	protected int rows() {
		return BOTTOM_ROW;
	}

	@Override
	public Translatable getTitle() {
		// Rebuilt on each call so the title follows id changes made through the id field, unlike
		// the one passed to super at construction.
		return Translatable.key("editor.titles.admin-sign", "%id%", sign.getId());
	}

	@Override
	public void onPrepare(ContainerView view) {
		// Id must be one or more letters, digits, underscores or hyphens, and isIdTaken is asked
		// with the sign itself passed alongside the id.
		addComponent(view, new EditableString(
				SlotCompound.from(3, 3),
				createData(Material.NAME_TAG, title("admin-sign", "id"), description("admin-sign", "id")),
				label("identifier"),
				sign.getId())
				.addValidator(id -> id != null && id.matches("[A-Za-z0-9_-]+"), Translatable.key("editor.admin-sign.id-invalid"))
				.addValidator(id -> !signs.isIdTaken(id, sign), Translatable.key("editor.admin-sign.id-taken"))
				.setOnValueChange(value -> {
					sign.setId(value);
					apply();
				}));

		// Opens a sub-layout with this editor as its parent.
		addComponent(view, new NavigableComponent(
				SlotCompound.from(4, 3),
				createData(sign.getIcon().parseItem(), title("admin-sign", "display"), description("admin-sign", "display")),
				new AdminSignDisplayLayout(shop, signs, sign, this)));

		addComponent(view, permissionEditor());

		// Order matters: each picker reads the sign when built, and modePicker may change and save
		// the mode before reading it.
		addComponent(view, shopPicker());
		addComponent(view, categoryPicker());
		addComponent(view, itemPicker());
		addComponent(view, modePicker());

		// Both click pickers sit in row 3 and write through the given setter reference, so one
		// helper serves either click.
		addComponent(view, clickPicker(6, Material.OAK_BUTTON, "shift-left", sign.getShiftLeftClick(), sign::setShiftLeftClick));
		addComponent(view, clickPicker(7, Material.STONE_BUTTON, "shift-right", sign.getShiftRightClick(), sign::setShiftRightClick));

		// Shrink anything that no longer fits the item before adding the slider,
		// so it never opens already showing an impossible value.
		if (fitAmount()) {
			apply();
		}

		// The clamp range is fixed at prepare time; for an item whose stack size is 64 and whose
		// per-lot amount is 16, the slider accepts 1 to 4.
		addComponent(view, new EditableNumber<>(
				SlotCompound.from(6, 2),
				createData(Material.PAPER, title("admin-sign", "amount"), description("admin-sign", "amount")),
				label("amount"),
				sign.getAmount())
				.addModifier(ObjectModifiers.CLAMP(1, maxLots()))
				.setOnValueChange(lots -> {
					// No change is accepted while there is no item to read a stack size from.
					if (signs.itemOf(sign) == null) {
						return;
					}
					sign.setAmount(lots);
					apply();
				})
				.addError(() -> signs.itemOf(sign) == null, Translatable.key("editor.admin-sign.pick-item")));

		addBottomRow(view);
	}

	/** Bottom row: filler panes when opened on its own, copy, delete and, during setup, the status checklist. */
	private void addBottomRow(ContainerView view) {
		// Without a parent, all nine slots of the bottom row get fixed filler panes.
		if (getParent() == null) {
			for (int x = 1; x <= 9; x++) {
				addComponent(view, createComponent(
						SlotCompound.from(x, BOTTOM_ROW),
						createData(Material.BLACK_STAINED_GLASS_PANE, Translatable.literal("")))
						.setFixedPosition(true));
			}
		}

		addComponent(view, copyPicker());

		// Deletes the sign after a confirm.
		addComponent(view, createComponent(
				SlotCompound.from(7, BOTTOM_ROW),
				createData(Material.BARRIER,
						title("admin-sign", "delete"), description("admin-sign", "delete")),
				Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("sign"))),
				context -> delete(context.getViewer()))
				.setFixedPosition(true));

		// The status checklist is only shown while setting the sign up.
		if (!setup) {
			return;
		}

		// Captured once to choose the head texture and whether a confirm action is listed.
		boolean ready = isReady();
		addComponent(view, createComponent(
				SlotCompound.from(6, BOTTOM_ROW),
				createData(head(ready ? READY_TEXTURE : NOT_READY_TEXTURE),
						title("admin-sign", "status"), Translatable.literal(statusLore())),
				ready
						? Lists.newArrayList(EditorFacade.select("confirm"))
						: Lists.newArrayList(),
				context -> {
					// Checked again at click time, so the inventory closes only if the sign is
					// ready when clicked.
					if (isReady()) {
						context.getViewer().closeInventory();
					}
				})
				.setFixedPosition(true));
	}

	/**
	 * Copies another sign's settings (shop/item/mode/permission/clicks) into
	 * this one in one go.
	 */
	private EditablePopupList<String> copyPicker() {
		// Other signs are excluded by identity, not by id; an empty list gets an error attached
		// below.
		List<String> options = new ArrayList<>();
		for (AdminSign other : signs.all()) {
			if (other != sign) {
				options.add(other.getId());
			}
		}

		// Starts with an empty value and the formatter always shows the not-set label, because
		// picking runs an action rather than storing a field.
		EditablePopupList<String> picker = new EditablePopupList<>(
				SlotCompound.from(3, BOTTOM_ROW),
				createData(Material.WRITABLE_BOOK, title("admin-sign", "copy"), description("admin-sign", "copy")),
				label("copy-from"),
				options,
				"");
		picker.setParser(id -> {
			// A chosen id that no longer resolves falls back to an oak sign icon and the raw id.
			AdminSign other = signs.byId(id);
			return new EditablePopupList.ListItem<>(
					id,
					other == null ? new ItemStack(Material.OAK_SIGN) : other.getIcon().parseItem(),
					other == null ? id : Text.color(other.getName()),
					Lists.newArrayList());
		});
		picker.setFormatter(id -> Translatable.literal(notSet()));
		picker.setOnValueChange(id -> {
			AdminSign other = signs.byId(id);
			// Ignores unknown ids and this sign itself.
			if (other == null || other == sign) {
				return;
			}
			// Copies the settings, not the id or the display.
			sign.setShop(other.getShop());
			sign.setCategory(other.getCategory());
			sign.setItem(other.getItem());
			sign.setMode(other.getMode());
			sign.setAmount(other.getAmount());
			sign.setRequirePermission(other.isRequirePermission());
			sign.setPermission(other.getPermission());
			sign.setShiftLeftClick(other.getShiftLeftClick());
			sign.setShiftRightClick(other.getShiftRightClick());
			// The copied values are re-checked against the item they now point to, mode before
			// amount, then saved once.
			fitMode();
			fitAmount();
			apply();
		});

		if (options.isEmpty()) {
			picker.addError(Translatable.key("editor.admin-sign.copy-none"));
		}
		return picker;
	}

	/** Deletes the sign after a confirm. */
	private void delete(Player viewer) {
		// Confirm deletes; cancel reopens this editor.
		new ConfirmLayout(
				shop,
				Translatable.key("editor.titles.confirm"),
				sign.getIcon().parseItem(),
				Translatable.literal(Text.color(sign.getName())),
				Translatable.key("editor.signs.delete"),
				() -> {
					// Both manager calls run before navigating away, then the viewer returns to
					// the parent or the inventory closes.
					signs.delete(sign);
					signs.clear(sign);
					if (getParent() == null) {
						viewer.closeInventory();
					} else {
						getParent().open(viewer);
					}
				},
				() -> open(viewer))
				.open(viewer);
	}

	private EditablePopupList<String> shopPicker() {
		List<String> names = new ArrayList<>(shop.getShopsManager().names());
		EditablePopupList<String> picker = new EditablePopupList<>(
				SlotCompound.from(3, 2),
				createData(Material.CHEST, title("admin-sign", "shop"), description("admin-sign", "shop")),
				label("shop"),
				names,
				sign.getShop());
		picker.setParser(id -> new EditablePopupList.ListItem<>(id, new ItemStack(Material.CHEST), StringUtil.humanize(id), Lists.newArrayList()));
		picker.setFormatter(id -> Translatable.literal(named(id)));
		picker.setOnValueChange(id -> {
			// Category and item belonged to the old shop, so they are cleared with empty strings;
			// mode and amount are left as they are.
			sign.setShop(id);
			sign.setCategory("");
			sign.setItem("");
			apply();
		});
		return picker;
	}

	private EditablePopupList<String> categoryPicker() {
		// With no shop the category list stays empty and an error asks for a shop first.
		Shop model = signs.shopOf(sign);
		List<String> names = new ArrayList<>();
		if (model != null) {
			for (Category category : model.getCategories()) {
				names.add(category.getIdentifier());
			}
		}
		EditablePopupList<String> picker = new EditablePopupList<>(
				SlotCompound.from(4, 2),
				createData(Material.BOOKSHELF, title("admin-sign", "category"), description("admin-sign", "category")),
				label("category"),
				names,
				sign.getCategory());
		picker.setParser(id -> new EditablePopupList.ListItem<>(id, new ItemStack(Material.BOOKSHELF), StringUtil.humanize(id), Lists.newArrayList()));
		picker.setFormatter(id -> Translatable.literal(named(id)));
		picker.setOnValueChange(id -> {
			// Only the item is cleared; the shop still holds.
			sign.setCategory(id);
			sign.setItem("");
			apply();
		});
		if (model == null) {
			picker.addError(Translatable.key("editor.admin-sign.pick-shop"));
		}
		return picker;
	}

	private EditablePopupList<String> itemPicker() {
		// Parser and formatter use the category captured here, not one looked up again later.
		Category category = signs.categoryOf(sign);
		List<ShopItem> items = category == null ? new ArrayList<>() : category.getItems();
		List<String> ids = new ArrayList<>();
		for (ShopItem item : items) {
			ids.add(item.getIdentifier());
		}
		EditablePopupList<String> picker = new EditablePopupList<>(
				SlotCompound.from(5, 2),
				createData(Material.ITEM_FRAME, title("admin-sign", "item"), description("admin-sign", "item")),
				label("item"),
				ids,
				sign.getItem());
		// Render from the item itself where it exists, falling back to the id.
		picker.setParser(id -> {
			ShopItem item = category == null ? null : category.getItem(id);
			return new EditablePopupList.ListItem<>(
					id, item == null ? new ItemStack(Material.BARRIER) : item.build(),
					item == null ? id : name(item),
					Lists.newArrayList());
		});
		picker.setFormatter(id -> {
			// The formatter also guards a null id, falling back to the not-set label.
			ShopItem item = category == null || id == null ? null : category.getItem(id);
			return Translatable.literal(item == null ? notSet() : name(item));
		});
		picker.setOnValueChange(id -> {
			// Mode and amount both depend on the item, so both are re-fitted before saving.
			sign.setItem(id);
			fitMode();
			fitAmount();
			apply();
		});
		if (category == null) {
			picker.addError(Translatable.key("editor.admin-sign.pick-category"));
		}
		return picker;
	}

	private EditableListSingleOption<SignMode> modePicker() {
		// Fitting first makes the picker open on a mode the item supports; a changed mode is saved
		// at once.
		if (fitMode()) {
			apply();
		}
		EditableListSingleOption<SignMode> picker = new EditableListSingleOption<>(
				SlotCompound.from(7, 2),
				createData(Material.COMPARATOR, title("admin-sign", "mode"), description("admin-sign", "mode")),
				new ArrayList<>(Arrays.asList(SignMode.values())),
				sign.getMode());
		picker.setItemFormatter(mode -> {
			// Label is the first line of the translation for the lowercased enum name, colors
			// stripped, with the missing-price note appended when one applies.
			String name = Text.strip(Translations.t("editor.admin-sign.mode.options." + mode.name().toLowerCase())[0]);
			String missing = missingPrice(mode);
			return Translatable.literal(missing == null ? name : name + " " + Translations.t(missing)[0]);
		});
		// Modes the item has no price for cannot be picked.
		picker.setItemSelection(mode -> missingPrice(mode) == null);
		picker.setOnOptionChange(mode -> {
			sign.setMode(mode);
			apply();
		});
		return picker;
	}

	/** The translation key describing what a mode needs, or null when nothing is missing. */
	private String missingPrice(SignMode mode) {
		// With no item every mode counts as fine. SELL needs only a sell price, BUY only a buy
		// price, any other mode both; the buy check runs first, so an item with neither price
		// reports the buy price for non-SELL modes.
		ShopItem item = signs.itemOf(sign);
		if (item == null) {
			return null;
		}
		if (mode != SignMode.SELL && !item.isBuyable()) {
			return "editor.admin-sign.no-buy-price";
		}
		if (mode != SignMode.BUY && !item.isSellable()) {
			return "editor.admin-sign.no-sell-price";
		}
		return null;
	}

	/** What always fits: pack it into one stack, or 64 when no item is picked yet. */
	private int maxLots() {
		ShopItem item = signs.itemOf(sign);
		if (item == null) {
			return 64;
		}
		// Lots of the item's amount fitting one stack: stack size 16 with amount 3 gives 16/3 = 5.
		// An amount of 0 counts as 1, and an amount above the stack size still yields 1.
		return Math.max(1, item.build().getMaxStackSize() / Math.max(1, item.getAmount()));
	}

	/**
	 * Shrinks an amount the sign no longer fits (its item changed, or its stack
	 * size got smaller) so it can never open holding an impossible value.
	 *
	 * @return true when the amount changed
	 */
	private boolean fitAmount() {
		int max = maxLots();
		// Only lowers the amount; the lower bound is left to the slider's clamp.
		if (sign.getAmount() <= max) {
			return false;
		}
		sign.setAmount(max);
		return true;
	}

	/**
	 * Moves off a mode the item cannot support, so the sign is never shown
	 * advertising a price it has none of.
	 *
	 * @return true when the mode changed
	 */
	private boolean fitMode() {
		// Picks the first mode in declaration order with no missing price; if none fits, the mode
		// is left unchanged and false is returned.
		if (missingPrice(sign.getMode()) == null) {
			return false;
		}
		for (SignMode mode : SignMode.values()) {
			if (missingPrice(mode) == null) {
				sign.setMode(mode);
				return true;
			}
		}
		return false;
	}

	private EditablePair<Boolean, String> permissionEditor() {
		// Left value toggles the requirement, right value is the node; nodes that are blank or
		// contain a space are rejected.
		return new EditablePair<>(
				SlotCompound.from(5, 3),
				createData(Material.OAK_FENCE, title("admin-sign", "permission"), description("admin-sign", "permission")),
				label("required"),
				sign.isRequirePermission(),
				label("permission"),
				sign.getPermissionNode())
				.addRightValidator(node -> !node.trim().isEmpty() && !node.contains(" "), Translatable.key("editor.admin-sign.permission-invalid"))
				.setOnLeftValueChange((old, value) -> {
					sign.setRequirePermission(value);
					apply();
				})
				.setOnRightValueChange((old, value) -> {
					sign.setPermission(value);
					apply();
				});
	}

	private EditableListSingleOption<SignAction> clickPicker(int x, Material icon, String key, SignAction current,
															 Consumer<SignAction> onChange) {
		EditableListSingleOption<SignAction> picker = new EditableListSingleOption<>(
				SlotCompound.from(x, 3),
				createData(icon, title("admin-sign", key), description("admin-sign", key)),
				new ArrayList<>(Arrays.asList(SignAction.values())),
				current);
		// Option label is the first line of the action's translation with colors stripped.
		picker.setItemFormatter(action -> Translatable.literal(Text.strip(Translations.t("adminsigns.actions." + action.getKey())[0])));
		picker.setOnOptionChange(action -> {
			onChange.accept(action);
			apply();
		});
		return picker;
	}

	/** True when every requirement of the status checklist is met. */
	private boolean isReady() {
		// Same conditions as the checklist lines, so the head and the lore agree.
		return signs.shopOf(sign) != null
				&& signs.categoryOf(sign) != null
				&& signs.itemOf(sign) != null
				&& missingPrice(sign.getMode()) == null;
	}

	private List<String> statusLore() {
		List<String> lore = new ArrayList<>();
		// Lines without the legacy color character get a gray prefix; empty lines and lines
		// already colored are kept as they are.
		for (String line : Translations.t("editor.admin-sign.status.description")) {
			lore.add(line.isEmpty() || line.indexOf('§') >= 0 ? line : org.bukkit.ChatColor.GRAY + line);
		}
		boolean item = signs.itemOf(sign) != null;
		lore.add("");
		lore.add(Translations.t("editor.admin-sign.requirements.header")[0]);
		lore.add(requirement("shop", signs.shopOf(sign) != null));
		lore.add(requirement("category", signs.categoryOf(sign) != null));
		lore.add(requirement("item", item));
		// Counted only once an item exists, because missingPrice returns null without an item and
		// would otherwise show the mode as met.
		lore.add(requirement("mode", item && missingPrice(sign.getMode()) == null));
		return lore;
	}

	private String requirement(String key, boolean met) {
		// Fills the met or missing template's placeholder with the requirement's own label.
		return Translations.t("editor.admin-sign.requirements." + (met ? "met" : "missing"),
				"%requirement%", Translations.t("editor.admin-sign.requirements." + key)[0])[0];
	}

	/**
	 * Saves the sign and re-renders it, so the world and the file always
	 * reflect what the player is looking at.
	 */
	private void apply() {
		// Every change handler ends here, so the stored sign and its rendering are updated
		// together.
		signs.save(sign);
		signs.render(sign);
	}

	private static ItemStack head(String textureHash) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		ItemMeta meta = head.getItemMeta();
		// If the meta is not skull meta, a plain head is returned without a texture.
		if (!(meta instanceof SkullMeta skull)) {
			return head;
		}

		// The profile id is a name-based UUID from the hash bytes, so the same texture always
		// yields the same id.
		PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(textureHash.getBytes(StandardCharsets.UTF_8)));
		try {
			profile.getTextures().setSkin(new URL(TEXTURE_URL + textureHash));
		} catch (MalformedURLException exception) {
			throw new IllegalStateException("Bad head texture " + textureHash, exception);
		}
		skull.setOwnerProfile(profile);
		// Bukkit hands out a copy of the meta, so it has to be written back for the profile to
		// stick.
		head.setItemMeta(meta);
		return head;
	}

	private String name(ShopItem item) {
		// Prefers the built item's display name without colors, otherwise the humanized material
		// name.
		ItemStack built = item.build();
		ItemMeta meta = built.getItemMeta();
		if (meta != null && meta.hasDisplayName()) {
			return ChatColor.stripColor(meta.getDisplayName());
		}
		return StringUtil.humanize(built.getType().name());
	}

	private static String notSet() {
		return Translations.t("labels.not-set")[0];
	}

	private String named(String id) {
		// Shop and category are cleared to empty strings, so empty counts as not set just like
		// null.
		return id == null || id.isEmpty() ? notSet() : id;
	}
}
