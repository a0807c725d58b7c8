package norbevik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        Phone phone = new Phone();
        assertEquals(2, phone.get("state"));
        assertEquals(5, ((byte[]) Phone.field("menuIndex").get(phone.canvas)).length);
    }
}
