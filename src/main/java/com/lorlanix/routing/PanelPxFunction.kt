package com.lorlanix.routing
