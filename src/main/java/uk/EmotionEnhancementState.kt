/*
 * Gives emotion.EmotionEnhancementState a second name in package uk.
 */
package uk

typealias EmotionEnhancementState = emotion.EmotionEnhancementState
