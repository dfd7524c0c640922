/*
 * Bundles an executor, listener, repository, cache and settings into one holder that implements
 * Component, so code can pass a single object instead of five separate arguments.
 */
package app.tasks;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import cache.Cache;

import core.CoreRuntime;

import events.Listener;

import repository.Repository;

import settings.Settings;

/** Menyimpan dependensi yang diberikan lewat konstruktor. */
public final class AppComponents implements Component {
    /**
     * A shared static logger registered under CoreRuntime's class name, not this class's name.
     */
    public static final Logger log = Logger.getLogger(CoreRuntime.class.getName());

    public final Executor executor;
    public final Listener listener;
    public final Repository repository;
    public final Cache cache;
    public final Settings settings;

    /**
     * Stores each reference exactly as given; null arguments are accepted and kept.
     */
    public AppComponents(Executor executor, Listener listener, Repository repository, Cache cache, Settings settings) {
        this.executor = executor;
        this.listener = listener;
        this.repository = repository;
        this.cache = cache;
        this.settings = settings;
    }

}
