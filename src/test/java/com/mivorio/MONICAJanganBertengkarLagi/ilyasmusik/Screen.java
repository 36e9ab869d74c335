/*
 * Wraps one activity, built through an ActivityController, together with the shared Services, and
 * gives tests user-level actions plus reflective reads of the activity's fields. Every action
 * method calls services.run() before it returns. Tests that call clickMenuItem on the shadow
 * themselves skip that step, and so can check a state before it runs.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Drives one of the two playlist screens as a user would: rows, buttons, menus and the track
 * context menu.
 */
final class Screen {
    final Services services;
    final ActivityController<? extends MivorioActivity> controller;
    final MivorioActivity activity;

    Screen(Services services, Class<? extends MivorioActivity> type) {
        this.services = services;
        // setup() takes the activity through create, start and resume before services.run() is
        // called.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        services.run();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    View row(int index) {
        // Only rows the RecyclerView has bound have a view holder; for any other position the
        // holder is null.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    void tap(int index) {
        row(index).performClick();
        services.run();
    }

    void click(int id) {
        view(id).performClick();
        services.run();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        services.run();
    }

    MenuItem toolbarItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    // The track's context menu as a long press builds it.
    ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's createContextMenu fills the builder with the same items a long press would
        // show.
        row(index).createContextMenu(menu);
        return menu;
    }

    // The context menu's item of the given action group, or null when the menu lacks it.
    MenuItem contextItem(int index, int group) {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on group id, which identifies the action, and returns the first item that
            // has it.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    boolean select(int index, int group) {
        // When the row has no item for the group, null is passed to onContextItemSelected.
        boolean handled = activity.onContextItemSelected(contextItem(index, group));
        services.run();
        return handled;
    }

    Playlist playlist() {
        return (Playlist) field("playlist");
    }

    Object field(String name) {
        try {
            // getDeclaredField searches only the concrete activity class, not its superclasses; a
            // missing name becomes an AssertionError so the test fails.
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Leaves the screen as the user does: it stops and goes.
    void close() {
        // Runs the lifecycle steps in the order a leaving user triggers them.
        controller.pause().stop().destroy();
        services.run();
    }
}
