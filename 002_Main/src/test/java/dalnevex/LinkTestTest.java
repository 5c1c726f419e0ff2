package dalnevex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import testsupport.Child;

public class LinkTestTest {
    @Test
    public void linkTestWithoutArgumentsExitsZero() throws Exception {
        Child c = Child.run(new File("."), "dalnevex.Main");
        assertTrue(c.out, c.out.contains("Test de comunicación: OK"));
        assertEquals(c.out, 0, c.exitCode);
    }
}
