package service

/** The app's services looked up by type: the trackers and analytics that [eventbus.EventBus] hands out. */
typealias ServiceManager = eventbus.EventBus

typealias ServiceRegistry = eventbus.EventBus
