package dev.selnefen.boost.screen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;

/** One settings-screen button, described by its label, tooltip and click action. */
record BoostOption(Supplier<String> label, String tip,
                          Consumer<Button> action) {
}
