/*
 * Edits one placeholder currency found by a case-insensitive identifier lookup, and shows nothing
 * if the lookup fails. The name and the three command fields each store their trimmed input on the
 * shared settings object and then notify the currency manager. The optional format field appears
 * only when a format supplier is passed in. Its value goes to the caller's consumer instead of the
 * settings, and it does not notify the manager.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.economy.CurrencyKind;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The things a placeholder currency can change: its name and the three
 * strings that read, give and take the amount.
 */
public class EditorPlaceholderCurrencyLayout extends EditorFacade.EditorLayout {
	private final Supplier<String> format;
	private final Consumer<String> onFormat;
	private final String identifier;

	public EditorPlaceholderCurrencyLayout(PhoenixShop shop, String identifier,
										   ContainerLayout parent) {
		// Passes no format and no owner, so the format field is hidden and the title names the
		// currency.
		this(shop, identifier, null, null, null, parent);
	}

	public EditorPlaceholderCurrencyLayout(PhoenixShop shop, String identifier,
										   Supplier<String> format, Consumer<String> onFormat,
										   String owner, ContainerLayout parent) {
		// A null owner selects the title naming the currency; otherwise the title names the owner
		// and the placeholder kind.
		super(shop, owner == null
				? Translatable.key("editor.titles.placeholder-currency", "%currency%", identifier)
				: Translatable.key("editor.titles.currency-edit", "%owner%", owner, "%kind%", CurrencyKind.PLACEHOLDER.getLabel()), parent);
		this.identifier = identifier;
		this.format = format;
		this.onFormat = onFormat;
	}

	@Override
	protected int rows() {
		return 4;
	}

	@Override
	public void onPrepare(ContainerView view) {
		CurrencySettings settings = settings();
		if (settings == null) return; //The currency is no longer defined, so there is nothing to edit.

		addComponent(view, new EditableString(
				SlotCompound.from(3, 2),
				createData(XMaterial.NAME_TAG,
						title("placeholder-currency", "display-name"),
						description("placeholder-currency", "display-name")),
				label("display name"), settings.getDisplayName())
				.addValidator(input -> !input.trim().isEmpty(),
						Translatable.key("editor.validation.not-empty"))
				.setOnValueChange(changed -> {
					settings.setDisplayName(changed.trim());
					saved();
				}));

		// Slots 4, 6 and 7 of row 2 hold these fields, and slot 5 is left for the optional format
		// field.
		addComponent(view, field(4, 2, XMaterial.KNOWLEDGE_BOOK, "balance",
				settings.getBalance(), settings::setBalance));
		// The buy-command field edits the take string and the sell-command field edits the give
		// string.
		addComponent(view, field(6, 2, XMaterial.RED_DYE, "buy-command",
				settings.getTake(), settings::setTake));
		addComponent(view, field(7, 2, XMaterial.LIME_DYE, "sell-command",
				settings.getGive(), settings::setGive));

		//The format field is only shown when the caller supplies a format to edit.
		if (format != null)
			addComponent(view, new EditableString(
					SlotCompound.from(5, 2),
					createData(XMaterial.GOLD_NUGGET,
							title("currency-edit", "format"),
							description("currency-edit", "format")),
					label("currency format"), format.get())
					.addValidator(input -> input.trim().isEmpty() || Amounts.isPattern(input.trim()),
							Translatable.key("editor.validation.not-a-format"))
					.setOnValueChange(value -> onFormat.accept(value.trim())));
	}

	private EditableObject<String> field(int x, int y, XMaterial icon, String name,
										 String value, Consumer<String> setter) {
		return new EditableString(SlotCompound.from(x, y),
				createData(icon,
						title("placeholder-currency", name),
						description("placeholder-currency", name)),
				label(name.replace('-', ' ')), value)
				.setOnValueChange(changed -> {
					setter.accept(changed.trim());
					saved();
				});
	}

	private CurrencySettings settings() {
		// Returns the first key that matches ignoring case; if two keys differ only by case, map
		// iteration order decides which one is used.
		for (Map.Entry<String, CurrencySettings> entry : currencies().entrySet())
			if (entry.getKey().equalsIgnoreCase(identifier)) return entry.getValue();
		return null;
	}

	private Map<String, CurrencySettings> currencies() {
		return shop.getCurrencies().definitions();
	}

	private void saved() {
		shop.getCurrencies().changed();
	}
}
