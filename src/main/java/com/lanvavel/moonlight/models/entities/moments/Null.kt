package com.lanvavel.moonlight.models.entities.moments

/** The story state with no scene. */
typealias Null = NullMoment
