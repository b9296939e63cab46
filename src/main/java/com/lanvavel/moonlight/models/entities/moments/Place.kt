package com.lanvavel.moonlight.models.entities.moments

/** The story state of a place moment. */
typealias Place = PlaceMoment
