package com.lorlanix.models
