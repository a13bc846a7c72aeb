package locator

/** Trackers looked up by type, as [eventbus.EventBus] hands them out. */
typealias ServiceLocator = eventbus.EventBus
