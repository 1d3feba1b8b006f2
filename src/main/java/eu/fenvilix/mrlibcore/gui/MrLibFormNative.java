/*
 * Builds and shows a Paper dialog entirely through reflection, so none of the dialog API types are
 * needed at compile time. The title and elements become Adventure components, body entries and
 * input entries. These are assembled into a DialogBase with a confirmation type, and a Dialog is
 * created through a static factory or, failing that, a proxy Consumer that drives the builder. The
 * dialog is shown, and a second proxy Consumer attached to the returned future turns the response
 * into a FormResult or a cancel call. Any Exception on this path is logged and the form is
 * reopened with the chat/chest fallback.
 */
package eu.fenvilix.mrlibcore.gui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Native Paper Dialog API implementation, accessed via reflection.
 */
public class MrLibFormNative {

    /**
     * The element list is read twice: once to build the inputs and again inside the response
     * handler to collect answers by id.
     */
    public static void open(Player player, String title, List<MrLibForm.FormElement> elements, 
                          Consumer<MrLibForm.FormResult> onSubmit, Runnable onCancel) {
        try {
            ClassLoader loader = Bukkit.class.getClassLoader();
            // Unlike the support probe, these loads initialise the classes, since their static
            // factories are called below.
            Class<?> dialogClass = Class.forName("io.papermc.paper.dialog.Dialog", true, loader);
            Class<?> dialogBaseClass = Class.forName("io.papermc.paper.registry.data.dialog.DialogBase", true, loader);
            Class<?> dialogBodyClass = Class.forName("io.papermc.paper.registry.data.dialog.body.DialogBody", true, loader);
            Class<?> dialogInputClass = Class.forName("io.papermc.paper.registry.data.dialog.input.DialogInput", true, loader);
            Class<?> dialogTypeClass = Class.forName("io.papermc.paper.registry.data.dialog.type.DialogType", true, loader);
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component", true, loader);
            Class<?> actionButtonClass = Class.forName("io.papermc.paper.registry.data.dialog.ActionButton", true, loader);
            // Consumer is resolved by name so both proxies below implement
            // java.util.function.Consumer.
            Class<?> consumerClass = Class.forName("java.util.function.Consumer", true, loader);

            // 1. Prepare Title
            Method textMethod = componentClass.getMethod("text", String.class);
            // Component.text(String) is static, hence the null receiver; the same Method is reused
            // for every label and button caption.
            Object titleComp = textMethod.invoke(null, title);

            // 2. Build Body and Inputs (dropdowns and sliders are not shown natively)
            List<Object> bodies = new ArrayList<>();
            List<Object> inputs = new ArrayList<>();
            
            for (MrLibForm.FormElement element : elements) {
                switch (element.type) {
                    case MESSAGE:
                        Method msgMethod = dialogBodyClass.getMethod("plainMessage", componentClass);
                        bodies.add(msgMethod.invoke(null, textMethod.invoke(null, element.label)));
                        break;
                    case ITEM:
                        Method itemMethod = dialogBodyClass.getMethod("item", ItemStack.class);
                        // element.data is the ItemStack supplied to addItem.
                        bodies.add(itemMethod.invoke(null, element.data));
                        break;
                    case TEXT:
                        Method textInMethod = dialogInputClass.getMethod("text", String.class, componentClass);
                        Object textB = textInMethod.invoke(null, element.id, textMethod.invoke(null, element.label));
                        // The input factory returns a builder; build is looked up on the builder's
                        // runtime class, because its static type is unknown here.
                        inputs.add(textB.getClass().getMethod("build").invoke(textB));
                        break;
                    case CHECKBOX:
                        Method boolInMethod = dialogInputClass.getMethod("bool", String.class, componentClass);
                        Object boolB = boolInMethod.invoke(null, element.id, textMethod.invoke(null, element.label));
                        // The cast unboxes the Boolean default given to addCheckbox. The element
                        // id also becomes the input key that getInputValue reads later.
                        boolB.getClass().getMethod("initial", boolean.class).invoke(boolB, (boolean) element.data);
                        inputs.add(boolB.getClass().getMethod("build").invoke(boolB));
                        break;
                }
            }

            // 3. Create Base
            Method baseBuilderMethod = dialogBaseClass.getMethod("builder", componentClass);
            // The base builder is seeded with the title component built in step 1.
            Object baseBuilder = baseBuilderMethod.invoke(null, titleComp);
            
            baseBuilder.getClass().getMethod("body", List.class).invoke(baseBuilder, bodies);
            // Both lists are set even when they are empty, for example for a form made only of
            // messages.
            baseBuilder.getClass().getMethod("inputs", List.class).invoke(baseBuilder, inputs);
            
            Object dialogBase = baseBuilder.getClass().getMethod("build").invoke(baseBuilder);

            // 4. Type - confirmation with Confirm and Cancel buttons
            Method btnMethod = actionButtonClass.getMethod("builder", componentClass);
            Object confirmB = btnMethod.invoke(null, textMethod.invoke(null, "Confirm"));
            Object confirmBtn = confirmB.getClass().getMethod("build").invoke(confirmB);
            
            Object cancelB = btnMethod.invoke(null, textMethod.invoke(null, "Cancel"));
            Object cancelBtn = cancelB.getClass().getMethod("build").invoke(cancelB);
            
            Method confirmTypeMethod = dialogTypeClass.getMethod("confirmation", actionButtonClass, actionButtonClass);
            // The two buttons carry only their captions; which one was pressed is read from the
            // response's isConfirmed.
            Object dialogType = confirmTypeMethod.invoke(null, confirmBtn, cancelBtn);

            // 5. Create Dialog
            Object dialog = null;

            try {
                // Try the direct holder approach first
                Method directMethod = dialogClass.getMethod("dialog", dialogBaseClass, dialogTypeClass);
                // Static Dialog.dialog(base, type) is tried first. Any Exception it raises, such
                // as NoSuchMethodException or an invocation failure, switches to the builder route
                // below.
                dialog = directMethod.invoke(null, dialogBase, dialogType);
            } catch (Exception ignored) {
                // If direct approach fails, use reflection to satisfy the Consumer
                InvocationHandler builderHandler = (proxy, method, args) -> {
                    if (method.getName().equals("accept")) {
                        Object b = args[0];
                        try {
                            // Builder chain: empty(), then the base setter, then the type setter
                            Method emptyM = b.getClass().getMethod("empty");
                            // The empty() step runs first, and each later setter is looked up on
                            // the object returned by the step before it.
                            Object b2 = emptyM.invoke(b);
                            
                            Method baseM = null;
                            for (Method m : b2.getClass().getMethods()) {
                                // Takes the first public one-argument method whose parameter type
                                // can accept a DialogBase, so a setter declared with a supertype
                                // also matches. When several match, the order of getMethods
                                // decides which one is chosen.
                                if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(dialogBaseClass)) {
                                    baseM = m; break;
                                }
                            }
                            Object b3 = baseM.invoke(b2, dialogBase);
                            
                            Method typeM = null;
                            for (Method m : b3.getClass().getMethods()) {
                                // Unlike the base lookup, the DialogType setter must declare
                                // exactly that parameter type.
                                if (m.getParameterCount() == 1 && m.getParameterTypes()[0].equals(dialogTypeClass)) {
                                    typeM = m; break;
                                }
                            }
                            typeM.invoke(b3, dialogType);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                    return null;
                };
                // The proxy is defined in Bukkit's class loader, the one the Paper classes were
                // resolved from.
                Object consumerProxy = Proxy.newProxyInstance(loader, new Class<?>[]{consumerClass}, builderHandler);
                Method createFallbackMethod = dialogClass.getMethod("create", consumerClass);
                // Dialog.create receives the proxy and calls its accept with its builder, which
                // runs the chain above.
                dialog = createFallbackMethod.invoke(null, consumerProxy);
            }

            // 6. Show
            Method showDialogMethod = player.getClass().getMethod("showDialog", dialogClass);
            // The return value is used only as something with a thenAccept(Consumer) method,
            // invoked in step 7.
            Object future = showDialogMethod.invoke(player, dialog);

            // 7. Result Handling
            InvocationHandler futureHandler = (proxy, method, args) -> {
                if (method.getName().equals("accept")) {
                    Object response = args[0];
                    try {
                        // A confirmed response collects answers and calls onSubmit; any other
                        // outcome calls onCancel if one is set.
                        boolean confirmed = (boolean) response.getClass().getMethod("isConfirmed").invoke(response);
                        if (confirmed) {
                            MrLibForm.FormResult result = new MrLibForm.FormResult();
                            for (MrLibForm.FormElement inputElement : elements) {
                                // Only elements with an id are queried, so messages and items
                                // never become result entries.
                                if (inputElement.id != null) {
                                    Method getValMethod = response.getClass().getMethod("getInputValue", String.class);
                                    // Values are stored as returned, and FormResult's typed
                                    // getters check or cast them on read.
                                    result.put(inputElement.id, getValMethod.invoke(response, inputElement.id));
                                }
                            }
                            if (onSubmit != null) onSubmit.accept(result);
                        } else if (onCancel != null) {
                            onCancel.run();
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
                return null;
            };
            Object futureProxy = Proxy.newProxyInstance(loader, new Class<?>[]{consumerClass}, futureHandler);
            // thenAccept registers the proxy, so the form's callbacks run when the future
            // completes.
            future.getClass().getMethod("thenAccept", consumerClass).invoke(future, futureProxy);

        } catch (Exception e) {
            // Only Exception is caught here; an Error propagates to MrLibForm.open, which then
            // opens the fallback itself.
            Bukkit.getLogger().severe("[MrLibCore] Dialog failed. Paper's internal builder state is inconsistent.");
            e.printStackTrace();
            // If the dialog fails, fall back to the GUI/Chat so the user isn't stuck
            new MrLibFormFallback(title, elements, onSubmit, onCancel).open(player);
        }
    }
}
