/*
 * A modal that wraps a UiColorPicker with Done, optional Use default, and Cancel buttons, and
 * reports the outcome through callbacks.
 */
package com.melvora.core.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/**
 * Done does nothing while the picker is invalid. Otherwise it closes with APPLY before recording
 * the recent color and calling apply. The modal opens inside the constructor, but the callbacks
 * are read when a button is used, so setting them with onApply, onCancel and onDefault afterward
 * still works. onClosed runs cancel only for ESCAPE or HOST, since the Cancel button closes with
 * CANCEL and runs it itself.
 */
public final class UiColorPickerDialog extends UiModal{private final UiColorPicker picker=new UiColorPicker();private IntConsumer apply;private Runnable cancel;private Runnable defaultAction;private final boolean allowDefault;public UiColorPickerDialog(UiTheme theme,Component title,int initial){this(theme,title,initial,false);}public UiColorPickerDialog(UiTheme theme,Component title,int initial,boolean allowDefault){super(theme);this.allowDefault=allowDefault;var content=new UiColumn();content.gap(8).padding(12);content.add(new UiText(title==null?Component.m_237119_():title,theme.text()).centered(true));var modalContent=new UiColumn();modalContent.gap(8);modalContent.add(picker.color(initial).original(initial).recent(List.of(initial)));var row=new UiRow();row.gap(8);row.add(new UiButton(Component.m_237115_("gui.done")).action(()->{if(!picker.valid()){return;}int value=picker.color();close(UiModal.CloseReason.APPLY);UiColorPicker.rememberRecent(value);if(apply!=null){apply.accept(value);}}));if(allowDefault){row.add(new UiButton(Component.m_237115_("championscore.ui.use_default")).action(()->{close(UiModal.CloseReason.CANCEL);if(defaultAction!=null){defaultAction.run();}}));}row.add(new UiButton(Component.m_237115_("gui.cancel")).action(()->{close(UiModal.CloseReason.CANCEL);if(cancel!=null){cancel.run();}}));modalContent.add(row);var scroll=new UiScrollView(modalContent);scroll.grow(1).shrink(1).minimumSize(220,220);content.add(scroll);add(content);onClosed(reason->{if((reason==UiModal.CloseReason.ESCAPE||reason==UiModal.CloseReason.HOST)&&cancel!=null){cancel.run();}});open(false);}public UiColorPickerDialog onApply(IntConsumer consumer){apply=consumer;return this;}public UiColorPickerDialog onCancel(Runnable runnable){cancel=runnable;return this;}public UiColorPickerDialog onDefault(Runnable runnable){defaultAction=runnable;return this;}public UiColorPicker picker(){return picker;}}
