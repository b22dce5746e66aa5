/*
 * A TextField for a number written with the locale's decimal separator, whose owner sets the
 * invalid and rejected flags. Each setter stores its flag and adds or drops the style class of
 * that name. The full constructor sets the text and id before it attaches the listener.
 */
package de.lornerio.fxutil;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;

/**
 * A text field for a number that carries two marks set by its owner: invalid (the text does not
 * parse) and rejected (it parses, but is out of range or in conflict). Each is shown with a style
 * class of the same name.
 */
public class CheckedTextField extends TextField {

	private boolean invalid;
	private boolean rejected;

	public CheckedTextField() {
		super();
	}

	/**
	 * The listener is added last, so that setting the text does not call it, and it can tell the
	 * field by its id.
	 */
	public CheckedTextField(Locale loc, String text, String id, ChangeListener<String> listener) {
		super();
		setLText(loc, text);
		setId(id);
		if (listener != null)
			textProperty().addListener(listener);
	}

	/**
	 * Shows the number in text with the decimal separator of loc.
	 */
	public void setLText(Locale loc, String text) {
		// Only '.' is swapped, so the text must come with '.' as decimal point and no grouping;
		// "0.14" becomes "0,14" for a German locale.
		setText(text.replace('.', DecimalFormatSymbols.getInstance(loc).getDecimalSeparator()));
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
		mark("invalid", invalid);
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
		mark("rejected", rejected);
	}

	private void mark(String styleClass, boolean on) {
		// Removing first keeps the class in the list at most once when a flag is set true again
		// and again.
		getStyleClass().remove(styleClass);
		if (on)
			getStyleClass().add(styleClass);
	}

}
