/*
 * Each test opens the input screen from an intent with an initial value and a string of allowed
 * characters, lets create fail where the class comment describes, and then works with the
 * half-built instance. The tests cover its text field, the first input filter on that field, and
 * the result code and intent it sets when it closes. Filters are called directly, with an empty
 * destination, rather than by typing.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputFilter;
import android.text.SpannedString;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvetor.myteam2k25.R;

import hooks.StringDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The input screen as far as its onCreate gets: it stops at the input-method service, whose name
 * is a hidden string, after the text field and its filter are set up. The intents here carry the
 * keys the screen itself reads.
 */
@RunWith(RobolectricTestRunner.class)
public class InputScreenTest {
    /**
     * assertThrows both checks that create stops where it is expected to and absorbs the
     * exception, so get() can return the instance that was already set up.
     */
    private static inputactivity open(String initValue, String allowed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), inputactivity.class)
                .putExtra(StringDecoder.decode(2129), initValue)
                .putExtra(StringDecoder.decode(2130), allowed);
        ActivityController<inputactivity> screen = Robolectric.buildActivity(inputactivity.class, intent);
        assertThrows(NullPointerException.class, screen::create);
        return screen.get();
    }

    private static CharSequence filter(inputactivity screen, String typed) {
        InputFilter filter = ((EditText) screen.findViewById(R.id.hidden_input)).getFilters()[0];
        // By the InputFilter contract, a null return accepts the typed chunk as it is, and any
        // other return replaces the chunk.
        return filter.filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
    }

    @Test
    public void filterRejectsAWholeChunkWithACharacterOutsideTheAllowedOnes() {
        inputactivity screen = open("ab", "abc");
        assertEquals("ab", ((EditText) screen.findViewById(R.id.hidden_input)).getText().toString());
        // Every character in "cab" is in "abc", so the chunk passes unchanged.
        assertNull(filter(screen, "cab"));
        // The one disallowed "z" makes the filter replace the whole chunk "abz" with a hidden
        // string. The allowed "ab" is not kept.
        assertEquals(StringDecoder.decode(2056), filter(screen, "abz"));
        // Without an allowed-character string everything passes.
        assertNull(filter(open(null, null), "anything!"));
    }

    @Test
    public void leavingReturnsTheInitialValueNotTheTypedText() {
        inputactivity screen = open("start", null);
        ((EditText) screen.findViewById(R.id.hidden_input)).setText("typed");
        // Cancelling ends with result code 2, the same code the done action gives.
        screen.cancel();
        assertEquals(2, shadowOf(screen).getResultCode());
        // The result carries the initial value under one key and nothing under the other, so
        // "typed" is thrown away.
        assertEquals("start", shadowOf(screen).getResultIntent().getStringExtra(StringDecoder.decode(2127)));
        assertNull(shadowOf(screen).getResultIntent().getStringExtra(StringDecoder.decode(2128)));
        // isInputShown is static on inputactivity and is false once the screen has been left.
        assertEquals(false, inputactivity.isInputShown());
    }

    @Test
    public void onlyTheDoneActionClosesTheScreen() {
        inputactivity screen = open("start", null);
        EditText input = screen.findViewById(R.id.hidden_input);
        // Editor actions other than done arrive without a key event.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // IME_ACTION_NEXT leaves the screen open; only the done action finishes it.
        assertFalse(screen.isFinishing());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(screen.isFinishing());
    }
}
