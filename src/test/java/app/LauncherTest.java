package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherTest {

    @Test
    public void startShowsSplashesThenPicker() throws Exception {
        Emu.start();
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() instanceof Menu; } });
        Emu.sleep(8000);
        System.out.println("menu texts " + (Menu.texts == null ? null : Menu.texts[8]));
    }
}
