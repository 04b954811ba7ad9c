package translators;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import translation.Translator;

public class TranslatorListTest {
    @Test
    public void exposesTheListItWasGiven() {
        List<Translator> translators = new ArrayList<>();
        TranslatorList list = new TranslatorList(translators);
        assertSame(translators, list.getList());
    }
}
