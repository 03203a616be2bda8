/*
 * Checks that two file-name input filters strip disallowed characters from an EditText, whether
 * the text arrives in several appends or in one. Both filter classes get the same pasted input and
 * must give the same result.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileNameInputFilterTest {
    @Test
    public void typedNameDropsCharactersNotAllowedInFileNames() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        name.setFilters(new InputFilter[]{FileNameInputFilter.INSTANCE});
        name.append("Song");
        // A "?" appended on its own is dropped whole, so the next " 2" joins straight onto "Song".
        name.append("?");
        name.append(" 2");
        // The trailing "/" disappears too, leaving only the allowed pieces.
        name.append("/");
        assertEquals("Song 2", name.getText().toString());
    }

    @Test
    public void pastedNameDropsEveryCharacterNotAllowed() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        name.setFilters(new InputFilter[]{FileNameInputFilter.INSTANCE});
        // The whole string passes through the filter at once; only the colon goes, and the space
        // stays.
        name.append("My:Song 2");
        assertEquals("MySong 2", name.getText().toString());
    }

    @Test
    public void pastedNameDropsEveryCharacterNotAllowedByFileNameFilter() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        // The same case against the second filter class, so the two classes must agree.
        name.setFilters(new InputFilter[]{FileNameFilter.INSTANCE});
        name.append("My:Song 2");
        assertEquals("MySong 2", name.getText().toString());
    }
}
