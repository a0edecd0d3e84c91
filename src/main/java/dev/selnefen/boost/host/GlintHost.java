package dev.selnefen.boost.host;

import com.google.gson.Gson;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.ui.GlintPanel;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * Serves the Glint Mobile launcher's panel automation. A {@code .glint/host-request} with
 * {@code row=<label>} scrolls the open panel to that row and, with {@code click=<hit kind>}, clicks
 * the row's hit of that kind; {@code host-reply.json} answers with the row index, whether it
 * clicked, the card and the live hit rects.
 */
public final class GlintHost {

    private GlintHost() {}

    public static void poll(Minecraft mc) {
        if (!Glint.MOBILE || !(mc.gui.screen() instanceof GlintPanel panel)) return;
        Path dir = Glint.dir();
        Path req = dir.resolve("host-request");
        if (!Files.exists(req)) return;
        try {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(req)) {
                p.load(r);
            }
            // Deleted before serving, like bench-request, so a bad request is not served again.
            Files.delete(req);
            // Written aside and moved in, so the launcher never reads half a reply.
            Path tmp = Files.writeString(dir.resolve("host-reply.tmp"), new Gson().toJson(serve(panel, p)));
            Files.move(tmp, dir.resolve("host-reply.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | NumberFormatException e) {
            SelneFenBoost.LOG.warn("Could not serve the launcher's panel request", e);
        }
    }

    private static Map<String, Object> serve(GlintPanel panel, Properties p) {
        String label = p.getProperty("row");
        int row = label == null ? -1 : panel.rowIndex(label.trim());
        boolean clicked = false;
        if (row >= 0) {
            panel.scrollToRow(row);
            // Clicks hit the last drawn frame, so a row that was out of view only takes a click
            // on a later request, once the scroll has been drawn.
            String kind = p.getProperty("click");
            if (kind != null) clicked = panel.clickHit(Integer.parseInt(kind.trim()), row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("row", row);
        out.put("clicked", clicked);
        out.put("card", panel.cardRect());
        out.put("hits", panel.hitRects());
        return out;
    }
}
